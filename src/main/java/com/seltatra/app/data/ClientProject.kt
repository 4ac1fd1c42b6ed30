/*
 * Serializable client project record that maps snake_case serialized keys to camelCase properties;
 * only name is required.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take defaults: contract "percent", both supervision amounts null, and client viewing
 * allowed.
 */
@Serializable
data class ClientProject(
    val name: String,
    val contract: String = "percent",
    @SerialName("supervision_percent") val supervisionPercent: Double? = null,
    @SerialName("supervision_fee") val supervisionFee: Double? = null,
    @SerialName("client_can_view") val clientCanView: Boolean = true
)
