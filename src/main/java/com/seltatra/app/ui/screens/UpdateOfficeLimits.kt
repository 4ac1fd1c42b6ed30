/*
 * Reads the three limit text fields, parses each one as an amount and sends all three with the
 * office id to Repo.updateLimits in a single suspending call.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.Office
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.parseAmount

internal suspend fun updateOfficeLimits(
    office: Office,
    petty: MutableState<String>,
    accountant: MutableState<String>,
    custody: MutableState<String>,
) {
    // invalid -> -1
    val p = parseAmount(petty.value) ?: -1.0
    val a =
        parseAmount(accountant.value) ?: -1.0
    val c = parseAmount(custody.value) ?: -1.0
    // The arguments go in petty, accountant, custody order, so swapping them would store each
    // limit under the wrong field.
    Repo.updateLimits(office.id, p, a, c)
}
