package com.seltatra.app.ui.screens

/** Close the forward sheet then call onDone. */
suspend fun forwardSheetCloseAndDone(onClose: () -> Unit, onDone: () -> Unit) {
    // The sheet closes first, then onDone runs; keep this order.
    onClose()
    onDone()
}
