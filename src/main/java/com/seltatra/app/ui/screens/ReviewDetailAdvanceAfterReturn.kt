package com.seltatra.app.ui.screens

import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.ui.Ctx

/** Advance to next review item after return. */
suspend fun reviewDetailAdvanceAfterReturn(list: List<ExpenseRow>, idx: Int, id: String, ctx: Ctx, ownerTab: Boolean) {
    // Advances exactly as after an accept, through the same reviewDetailScreenNext call.
    reviewDetailScreenNext(list, idx, id, ctx, ownerTab)
}
