/*
 * Invokes the given onClose callback once and has no other effect.
 */
package com.seltatra.app.ui.screens

internal fun returnSheetClose(onClose: () -> Unit) {
    onClose()
}
