/*
 * Deletes the edited draft expense, signals a session change and goes back; other failures land in
 * error.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.errorText
import java.util.concurrent.CancellationException

internal suspend fun deleteExpenseDraft(ctx: Ctx, editing: MutableState<ExpenseRow?>, error: MutableState<String?>) {
    try {
        // A null editing value throws here and ends up as error text, not a crash.
        val ex = editing.value!!
        Repo.deleteDraft(ex.id)
        AppSession.changed(); ctx.back()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.errorText()
    }
}
