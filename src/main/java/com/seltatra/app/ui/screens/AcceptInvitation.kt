/*
 * Accepts an invitation through the repository and switches the session to the returned office,
 * reporting progress via busy and failures via error.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Membership
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.errorText

import java.util.concurrent.CancellationException

// Чакырыкты кабыл алуу — ким чакырса ошол офиске кирет
internal suspend fun acceptInvitation(
    pick: Membership,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        val officeId = Repo.acceptInvite(pick.membershipId); AppSession.chooseOffice(officeId)
    } catch (e: Exception) {
        // Rethrow cancellation so the coroutine still stops; other exceptions become error text.
        if (e is CancellationException) throw e
        error.value = e.errorText()
    } finally { busy.value = false }
}
