/*
 * Parses the amount field and stores the result as the office's opening balance through
 * Repo.setOpeningBalance.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.Office
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.parseAmount

internal suspend fun updateOpeningBalance(
    office: Office,
    amount: MutableState<String>,
) {
    // invalid -> 0
    val v = parseAmount(amount.value) ?: 0.0
    Repo.setOpeningBalance(office.id, v)
}
