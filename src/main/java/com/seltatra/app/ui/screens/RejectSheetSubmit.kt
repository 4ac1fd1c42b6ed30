package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.data.Repo

/** Reject the expense with an optional reason and note. */
suspend fun rejectSheetSubmit(
    row: ExpenseRow,
    reason: String,
    note: MutableState<String>,
) {
    // An empty reason and a blank note are both sent as null; only the note is trimmed.
    Repo.reviewExpense(row.id, "reject", reason.ifEmpty { null }, note.value.trim().ifEmpty { null })
}
