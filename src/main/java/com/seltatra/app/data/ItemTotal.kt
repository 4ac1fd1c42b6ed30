package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Per-item totals. */
@Serializable
data class ItemTotal(
    @SerialName("item_id") val itemId: String,
    val name: String,
    val position: Int = 0,
    @SerialName("done_at") val doneAt: String? = null,
    val wages: Double = 0.0,
    val materials: Double = 0.0,
    val petty: Double = 0.0,
    val total: Double = 0.0,
)
