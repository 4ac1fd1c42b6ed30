/*
 * Serializable record of one office's treasury totals, mapping snake_case JSON keys to properties;
 * each amount defaults to 0.0, so absent keys still decode.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * balance is read as its own value, not derived here from the other amounts.
 */
@Serializable
data class Treasury(
    @SerialName("office_id") val officeId: String = "",
    @SerialName("opening_balance") val openingBalance: Double = 0.0,
    @SerialName("client_payments") val clientPayments: Double = 0.0,
    @SerialName("custody_out") val custodyOut: Double = 0.0,
    @SerialName("custody_back") val custodyBack: Double = 0.0,
    @SerialName("direct_expenses") val directExpenses: Double = 0.0,
    val balance: Double = 0.0,
    @SerialName("month_in") val monthIn: Double = 0.0,
    @SerialName("month_out") val monthOut: Double = 0.0,
)
