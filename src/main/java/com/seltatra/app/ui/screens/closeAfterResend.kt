package com.seltatra.app.ui.screens

/**
 * Only calls onClose; the resend itself happens in resendMemberInvite.
 */
private suspend fun closeAfterResend(onClose: () -> Unit) {
    onClose()
}
