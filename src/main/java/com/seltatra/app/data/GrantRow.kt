/*
 * Holds one money record decoded from snake_case JSON keys: amount, payment method, confirmation
 * status, timestamps as raw strings, and optional member and giver references.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so a payload missing any other key still decodes, while a missing id
 * makes kotlinx.serialization throw.
 */
@Serializable
data class GrantRow(
    val id: String,
    @SerialName("membership_id") val membershipId: String = "",
    val amount: Double = 0.0,
    val method: PayMethod = PayMethod.Cash,
    val purpose: String? = null,
    val status: CustodyStatus = CustodyStatus.AwaitingConfirm,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("confirmed_at") val confirmedAt: String? = null,
    @SerialName("response_note") val responseNote: String? = null,
    val member: NameRoleRef? = null,
    val giver: NameRef? = null,
)
