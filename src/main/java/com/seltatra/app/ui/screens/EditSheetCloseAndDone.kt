package com.seltatra.app.ui.screens

/** Close the edit sheet then call onDone. */
suspend fun editSheetCloseAndDone(onClose: () -> Unit, onDone: () -> Unit) {
    // The sheet closes first, then onDone runs; keep this order.
    onClose()
    onDone()
}
