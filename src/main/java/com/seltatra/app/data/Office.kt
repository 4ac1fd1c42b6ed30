/*
 * Holds one office's record for kotlinx.serialization, mapping snake_case keys to properties and
 * using the defaults below when a key is absent.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name have no default, so decoding fails when either key is missing.
 */
@Serializable
data class Office(
    val id: String, val name: String, val governorate: String? = null,
    val plan: String = "free",
    @SerialName("plan_until") val planUntil: String? = null,
    @SerialName("petty_auto_limit") val pettyAutoLimit: Double = 500.0,
    @SerialName("accountant_limit") val accountantLimit: Double = 15000.0,
    @SerialName("custody_limit") val custodyLimit: Double = 30000.0,
    // الرصيد الافتتاحي
    @SerialName("opening_balance") val openingBalance: Double = 0.0,
    @SerialName("opening_set_at") val openingSetAt: String? = null,
)
