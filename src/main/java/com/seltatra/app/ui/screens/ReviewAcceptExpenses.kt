/*
 * Passes all selected expense ids to Repo in one acceptExpenses call, unchanged even when empty.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.Repo

/** Accept the selected expenses. */
suspend fun reviewAcceptExpenses(ids: List<String>) {
    Repo.acceptExpenses(ids)
}
