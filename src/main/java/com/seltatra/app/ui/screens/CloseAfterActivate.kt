/*
 * Only invokes onClose, which is not suspending, so this returns as soon as it does.
 */
package com.seltatra.app.ui.screens

internal suspend fun closeAfterActivate(onClose: () -> Unit) {
    onClose()
}
