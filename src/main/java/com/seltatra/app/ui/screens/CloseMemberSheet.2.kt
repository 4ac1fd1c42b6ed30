package com.seltatra.app.ui.screens

/**
 * Just invokes the callback; what closing does is up to the caller.
 */
private fun closeMemberSheet(
    onClose: () -> Unit,
) = onClose()
