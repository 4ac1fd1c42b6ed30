package com.seltatra.app.ui.screens

/**
 * Only calls onClose; no Repo call is made, so nothing is saved.
 * Just invokes the callback; what closing does is up to the caller.
 */
internal suspend fun closeMemberSheet(onClose: () -> Unit) {
    onClose()
}
