/*
 * Only invokes onClose; no Repo call is made here, so the resend is not repeated.
 */
package com.seltatra.app.ui.screens

internal suspend fun closeAfterResend(onClose: () -> Unit) {
    onClose()
}
