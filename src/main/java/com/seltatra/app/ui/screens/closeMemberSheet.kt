package com.seltatra.app.ui.screens

/**
 * Only calls onClose; no Repo call is made, so nothing is saved.
 */
private suspend fun closeMemberSheet(onClose: () -> Unit) {
    onClose()
}
