/*
 * Models one return of money tied to a membership as a JSON row; every field but id has a default,
 * so rows lacking those keys still decode.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReturnRow(
    val id: String,
    @SerialName("membership_id") val membershipId: String = "",
    val amount: Double = 0.0,
    val method: PayMethod = PayMethod.Cash,
    val note: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val person: NameRef? = null,
    val receiver: NameRef? = null,
)
