package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.ExpenseKind
import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.data.Repo

/** Accept the expense, or forward it when it can't be accepted, with the edited project, item and kind. */
suspend fun editSheetSubmit(
    row: ExpenseRow,
    canAccept: Boolean,
    project: MutableState<String>,
    item: MutableState<String>,
    kind: MutableState<ExpenseKind>,
) {
    // When accepting isn't allowed, the same edits go out as a forward, so project, item and kind
    // are still sent.
    val action = if (canAccept) "accept" else "forward"
    Repo.reviewExpense(row.id, action, project = project.value, item = item.value.ifEmpty { null }, kind = kind.value)
}
