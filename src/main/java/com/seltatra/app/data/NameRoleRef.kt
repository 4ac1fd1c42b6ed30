package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A full name paired with an optional role. */
@Serializable
data class NameRoleRef(
    @SerialName("full_name") val fullName: String = "",
    val role: Role? = null,
)
