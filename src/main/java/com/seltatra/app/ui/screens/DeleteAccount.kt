/*
 * Deletes the account through the repository, then signs out, reporting progress and failure
 * through state objects the caller owns.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.errorText

import java.util.concurrent.CancellationException

internal suspend fun deleteAccount(busy: MutableState<Boolean>, error: MutableState<String?>) {
    busy.value = true; error.value = null
    try {
        Repo.deleteAccount()
        AppSession.signOut()
    } catch (e: Exception) {
        // Cancellation is rethrown so coroutine cancellation still propagates; busy is reset only
        // on failure and stays true after success.
        if (e is CancellationException) throw e
        error.value = e.errorText()
        busy.value = false
    }
}
