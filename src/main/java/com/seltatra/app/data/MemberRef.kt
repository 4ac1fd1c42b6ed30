package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lightweight member reference.
 */
@Serializable
data class MemberRef(
    val id: String,
    @SerialName("full_name") val fullName: String,
    val role: Role,
    val status: String = "active",
)
