/*
 * Empties the given name state, so Compose readers of it recompose.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun clearFieldName(name: MutableState<String>) {
    name.value = ""
}
