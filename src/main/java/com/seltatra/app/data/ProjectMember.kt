/*
 * Decodes a member entry: membership is required, and a missing is_manager key gives false.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProjectMember(
    @SerialName("is_manager") val isManager: Boolean = false,
    val membership: MemberRef,
)
