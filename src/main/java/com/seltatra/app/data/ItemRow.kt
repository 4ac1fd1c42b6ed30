/*
 * Holds one item row that kotlinx.serialization encodes and decodes.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent position becomes 0; done_at fills doneAt, else null.
 */
@Serializable
data class ItemRow(
    val id: String,
    val name: String,
    val position: Int = 0,
    @SerialName("done_at") val doneAt: String? = null,
)
