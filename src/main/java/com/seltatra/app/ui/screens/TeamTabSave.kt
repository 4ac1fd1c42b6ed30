/*
 * Saves the project team from the tab's current manager and member selections.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.Repo

internal suspend fun saveProjectTeam(
    d: Repo.ProjectDetail,
    managerState: MutableState<String>,
    membersState: MutableState<Set<String>>,
) {
    // The member set becomes a list, so no entry appears twice.
    Repo.setProjectTeam(
        d.project.id,
        managerState.value,
        membersState.value.toList(),
    )
}
