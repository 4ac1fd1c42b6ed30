/*
 * Adds a worker to the current office from sheet input, setting busy around the call and reporting
 * non-cancellation failures through error.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.Repo
import com.seltatra.app.data.Worker
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.errorText
import java.util.concurrent.CancellationException

/** يسجّل عاملاً جديداً في المكتب ويمرّره إلى onAdded. */
internal suspend fun addWorkerFromSheet(
    ctx: Ctx,
    onAdded: (Worker) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
    trade: MutableState<String>,
) {
    // Clearing error first hides a previous failure on retry.
    busy.value = true; error.value = null
    try {
        val fullName = name.value.trim()
        // Blank trade becomes null, e.g. "  " trims to "" then null.
        val t = trade.value.trim().ifEmpty { null }
        val id = Repo.addWorker(ctx.office.id, fullName, t)
        // Built from the very values that were passed to addWorker.
        onAdded(Worker(id = id, fullName = fullName, trade = t))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as error.
        throw e
    } catch (e: Exception) {
        error.value = e.errorText()
    } finally {
        busy.value = false
    }
}
