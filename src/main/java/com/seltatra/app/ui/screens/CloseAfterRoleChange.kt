/*
 * Only invokes onClose; the role change itself is saved by changeMemberRole.
 */
package com.seltatra.app.ui.screens

internal suspend fun closeAfterRoleChange(onClose: () -> Unit) {
    onClose()
}
