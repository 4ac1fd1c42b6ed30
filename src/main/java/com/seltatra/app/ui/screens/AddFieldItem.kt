/*
 * Adds an item to the detail's project, using the field's text with surrounding whitespace
 * trimmed.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.Repo

internal suspend fun addFieldItem(d: Repo.ProjectDetail, name: MutableState<String>) {
    Repo.addItem(d.project.id, name.value.trim())
}
