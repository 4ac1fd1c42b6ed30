package com.seltatra.app.ui.screens

private suspend fun runOnClose(onClose: () -> Unit) {
    // Runs the plain callback inside the caller's coroutine.
    onClose()
}
