/*
 * Writes the office id, the trimmed localName text and the untouched selectedGov value to
 * Repo.updateOffice.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.Office
import com.seltatra.app.data.Repo

internal suspend fun updateOfficeSettings(
    office: Office,
    localName: MutableState<String>,
    selectedGov: MutableState<String>,
) {
    Repo.updateOffice(
        office.id,
        localName.value.trim(),
        selectedGov.value
    )
}
