package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.data.Repo

/** Forward the expense with an optional note. */
suspend fun forwardSheetSubmit(row: ExpenseRow, note: MutableState<String>) {
    // A blank or whitespace-only note is sent as null, not as an empty string.
    Repo.reviewExpense(row.id, "forward", note = note.value.trim().ifEmpty { null })
}
