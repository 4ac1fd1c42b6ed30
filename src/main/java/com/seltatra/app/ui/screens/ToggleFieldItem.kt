/*
 * Flips an item's done state: a null doneAt marks it done, otherwise undone.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.ItemRow
import com.seltatra.app.data.Repo

internal suspend fun toggleFieldItem(item: ItemRow) {
    Repo.setItemDone(item.id, item.doneAt == null)
}
