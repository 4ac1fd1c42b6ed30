/*
 * Ends the current session by delegating to the shared app session's sign-out.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.AppSession

internal suspend fun signOutFromAccount() {
    AppSession.signOut()
}
