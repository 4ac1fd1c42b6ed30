/*
 * Worker fields minus id, serializable; a missing "full_name" decodes as an empty string.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkerRef(
    @SerialName("full_name") val fullName: String = "",
    val trade: String? = null,
)
