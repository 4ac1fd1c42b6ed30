package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A non-client membership of the office with the projects it works on. */
@Serializable
data class TeamMember(
    val id: String,
    @SerialName("full_name") val fullName: String,
    val phone: String? = null,
    val email: String? = null,
    val role: Role,
    val status: String = "active",
    @SerialName("invite_expires_at") val inviteExpiresAt: String? = null,
    val projects: List<TeamMemberProject> = emptyList(),
)

/** One project_members row of a team member. */
@Serializable
data class TeamMemberProject(
    @SerialName("is_manager") val isManager: Boolean = false,
    val project: TeamProjectRef? = null,
)
