/*
 * Calls the close callback directly, letting it fill a suspend action slot.
 */
package com.seltatra.app.ui.screens

internal suspend fun runOnClose(onClose: () -> Unit) {
    onClose()
}
