package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One member's custody totals: how much was received, returned, approved,
 * pending, rejected, unconfirmed or awaiting approval, and what is still held.
 */
@Serializable
data class CustodyRow(
    @SerialName("membership_id") val membershipId: String,
    @SerialName("office_id") val officeId: String = "",
    @SerialName("full_name") val fullName: String = "",
    val role: Role = Role.Engineer,
    val status: String = "active",
    val received: Double = 0.0,
    val returned: Double = 0.0,
    val approved: Double = 0.0,
    val pending: Double = 0.0,
    val rejected: Double = 0.0,
    val unconfirmed: Double = 0.0,
    @SerialName("awaiting_approval") val awaitingApproval: Double = 0.0,
    val liability: Double = 0.0,
    val remaining: Double = 0.0,
)
