/*
 * Submits the create-office form by clearing any old error, creating the office from the trimmed
 * office and name text plus the untrimmed gov value, then selecting it in the session.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.errorText

import java.util.concurrent.CancellationException

// Офис жаратуу формасын жөнөтүү
internal suspend fun createOfficeSubmit(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    office: MutableState<String>,
    name: MutableState<String>,
    gov: MutableState<String>
) {
    busy.value = true
    error.value = null
    try {
        val o = Repo.createOffice(
            office.value.trim(),
            name.value.trim(),
            gov.value)
        AppSession.chooseOffice(o)
    } catch (e: Exception) {
        // Cancellation propagates; other failures set error, and finally resets busy either way.
        if (e is CancellationException) throw e
        error.value = e.errorText()
    } finally { busy.value = false }
}
