package com.seltatra.app.ui.screens

/**
 * Only calls onClose; activation itself happens in activateMember.
 */
private suspend fun closeAfterActivate(onClose: () -> Unit) {
    onClose()
}
