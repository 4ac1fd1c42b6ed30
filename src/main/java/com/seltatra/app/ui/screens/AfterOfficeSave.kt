package com.seltatra.app.ui.screens

/**
 * Shares the same follow-up step as the limits and balance saves.
 */
private fun afterOfficeSave() =
    settingsScreenAfter()
