/*
 * Describes one project record decoded by kotlinx.serialization, reading snake_case keys into the
 * named properties and falling back to the listed defaults when a key is absent.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProjectRow(
    val id: String,
    val name: String,
    val address: String? = null,
    val contract: String = "percent",
    @SerialName("supervision_percent") val supervisionPercent: Double? = null,
    @SerialName("supervision_fee") val supervisionFee: Double? = null,
    @SerialName("low_balance_alert") val lowBalanceAlert: Double? = null,
    val status: String = "active",
    @SerialName("client_can_view") val clientCanView: Boolean = true,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("expected_end") val expectedEnd: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val client: ClientRef? = null,
) {
    /**
     * True only for the exact string "percent", which is also the default contract, so a row
     * without a contract key counts as percent.
     */
    val isPercent: Boolean get() = contract == "percent"
}
