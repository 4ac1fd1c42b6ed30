/*
 * Holds a project's numeric totals as a kotlinx.serialization model, decoded from JSON that uses
 * snake_case keys.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only projectId is required when decoding; any missing amount decodes as 0.0.
 */
@Serializable
data class ProjectAccount(
    @SerialName("project_id") val projectId: String,
    val payments: Double = 0.0,
    val approved: Double = 0.0,
    val pending: Double = 0.0,
    val fee: Double = 0.0,
    @SerialName("client_balance") val clientBalance: Double = 0.0,
    @SerialName("items_total") val itemsTotal: Double = 0.0,
    @SerialName("items_done") val itemsDone: Double = 0.0,
)
