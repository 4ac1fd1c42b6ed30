/*
 * Asks Repo.reviewExpense to apply the "return" action to this row's id.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.data.Repo

/** Return the expense. */
suspend fun reviewDetailReturn(row: ExpenseRow) {
    Repo.reviewExpense(row.id, "return")
}
