package com.seltatra.app.ui.screens

import com.seltatra.app.data.ItemRow
import com.seltatra.app.data.Repo

internal suspend fun toggleFieldItem(it: ItemRow) {
    // Passes true only when doneAt is null, inverting the item's current state.
    Repo.setItemDone(it.id, it.doneAt == null)
}
