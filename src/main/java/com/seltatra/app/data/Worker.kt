/*
 * Serializable worker record whose name maps to JSON key "full_name"; trade may be absent.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Worker(
    val id: String,
    @SerialName("full_name") val fullName: String,
    val trade: String? = null,
)
