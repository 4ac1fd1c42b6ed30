/*
 * Declines an invitation through the repository, then refreshes the session; unlike accepting, it
 * sets no busy flag and does not clear error first.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Membership
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.errorText

import java.util.concurrent.CancellationException

// Чакырыкты четке кагуу
internal suspend fun declineInvitation(
    pick: Membership,
    error: MutableState<String?>
) {
    try {
        // Refresh runs only after the decline succeeds.
        Repo.declineInvite(pick.membershipId); AppSession.refresh()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        error.value = e.errorText()
    }
}
