/*
 * Passes only the row id and the action "accept" to Repo.reviewExpense.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.data.Repo

/** Accept the expense review. */
suspend fun reviewDetailAccept(row: ExpenseRow) {
    Repo.reviewExpense(row.id, "accept")
}
