/*
 * Sends a negative custody confirmation for the grant, carrying the user's note if one was typed.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.GrantRow
import com.seltatra.app.data.Repo

/** Dispute the custody with an optional note. */
suspend fun disputeSheetSubmit(g: GrantRow, note: MutableState<String>) {
    // Surrounding whitespace is trimmed, and a note like "   " becomes null, so no blank note is
    // sent.
    val trimmed = note.value.trim().ifEmpty { null }
    Repo.confirmCustody(g.id, false, trimmed)
}
