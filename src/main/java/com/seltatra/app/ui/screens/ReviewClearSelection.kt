/*
 * Writes an empty set into the shared Compose state, so readers recompose with nothing selected.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

/** Clear the expense multi-select. */
suspend fun reviewClearSelection(selected: MutableState<Set<String>>) {
    selected.value = emptySet()
}
