package com.seltatra.app.ui.screens

import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.ui.Ctx

/** Advance to next review item after accept. */
suspend fun reviewDetailAdvanceAfterAccept(list: List<ExpenseRow>, idx: Int, id: String, ctx: Ctx, ownerTab: Boolean) {
    // Advances exactly as after a return, through the same reviewDetailScreenNext call.
    reviewDetailScreenNext(list, idx, id, ctx, ownerTab)
}
