/*
 * Marks the total's item done if doneAt is null, else undone.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.ItemTotal
import com.seltatra.app.data.Repo

internal suspend fun toggleItemsTabTotal(t: ItemTotal) {
    Repo.setItemDone(t.itemId, t.doneAt == null)
}
