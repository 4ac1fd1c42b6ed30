package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.PayMethod
import com.seltatra.app.data.Repo

// Persist the sheet's entry: amount, selected method + date, trimmed note
// (blank -> null), forwarded to Repo.
internal suspend fun recordPaymentFromSheet(
    projectId: String,
    v: Double,
    methodState: MutableState<PayMethod>,
    dateState: MutableState<String>,
    noteState: MutableState<String>,
) {
    // Values are read when this is called, so sheet edits made while it suspends are not included.
    Repo.recordPayment(
        projectId,
        v,
        methodState.value,
        dateState.value,
        noteState.value.trim().ifEmpty { null }
    )
}
