package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A client of the office with its login membership (if any) and its projects. */
@Serializable
data class ClientWithProjects(
    val id: String,
    @SerialName("full_name") val fullName: String,
    val phone: String? = null,
    val email: String? = null,
    val membership: ClientMembership? = null,
    val projects: List<ClientProject> = emptyList(),
)
