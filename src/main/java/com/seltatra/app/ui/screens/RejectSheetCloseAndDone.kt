package com.seltatra.app.ui.screens

/** Close the reject sheet then call onDone. */
suspend fun rejectSheetCloseAndDone(onClose: () -> Unit, onDone: () -> Unit) {
    // The sheet closes first, then onDone runs; keep this order.
    onClose()
    onDone()
}
