package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A project's client as embedded from projects; id comes only where the select asks for it. */
@Serializable
data class ClientRef(
    val id: String? = null,
    @SerialName("full_name") val fullName: String = "",
    val phone: String? = null,
    @SerialName("membership_id") val membershipId: String? = null,
)
