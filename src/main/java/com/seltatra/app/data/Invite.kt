package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A pending invite membership.
// `phone` / `expiresAt` / `invitedBy` default to null when absent.
@Serializable
data class Invite(
    @SerialName("membership_id") val membershipId: String,
    @SerialName("full_name") val fullName: String,
    val role: Role,
    val phone: String? = null,
    val email: String = "",
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("office_name") val officeName: String,
    @SerialName("invited_by") val invitedBy: String? = null,
    val projects: List<String> = emptyList(),
)
