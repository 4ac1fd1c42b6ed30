/*
 * Asks Repo for a new join code for the current office, stores it in the code state and reports
 * success or the error text in a toast.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.kit.Toaster
import java.util.concurrent.CancellationException

internal suspend fun joinCodeRegenerate(ctx: Ctx, toast: Toaster, busy: MutableState<Boolean>, code: MutableState<String>) {
    // busy is cleared in finally, so it drops after success, failure or cancellation; code changes
    // only on success, and cancellation is rethrown without a toast.
    busy.value = true
    try {
        code.value = Repo.regenerateJoinCode(ctx.office.id); toast.show("كود جديد جاهز.")
    } catch (e: Exception) { if (e is CancellationException) throw e; toast.show(e.errorText()) } finally { busy.value = false }
}
