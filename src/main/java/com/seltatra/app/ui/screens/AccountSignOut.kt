package com.seltatra.app.ui.screens

import com.seltatra.app.data.AppSession

/**
 * Thin suspend wrapper; all sign-out behavior lives in AppSession.
 */
private suspend fun signOutFromAccount() {
    AppSession.signOut()
}
