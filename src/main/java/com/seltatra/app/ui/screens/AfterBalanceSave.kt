package com.seltatra.app.ui.screens

/**
 * Uses the shared settingsScreenAfter step like the other settings saves.
 */
private fun afterBalanceSave() =
    settingsScreenAfter()
