/*
 * Decodes one membership record with kotlinx.serialization, mapping the snake_case JSON keys onto
 * camelCase properties.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only inviteExpiresAt may be absent from the input; it then decodes as null.
 */
@Serializable
data class Membership(
    @SerialName("membership_id") val membershipId: String,
    @SerialName("office_id") val officeId: String,
    @SerialName("office_name") val officeName: String,
    val role: Role,
    val status: String,
    @SerialName("full_name") val fullName: String,
    @SerialName("invite_expires_at") val inviteExpiresAt: String? = null,
)
