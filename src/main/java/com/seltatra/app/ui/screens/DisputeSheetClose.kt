/*
 * Runs the caller-supplied close callback and nothing else.
 */
package com.seltatra.app.ui.screens

/** Close the dispute sheet. */
suspend fun disputeSheetClose(onClose: () -> Unit) {
    onClose()
}
