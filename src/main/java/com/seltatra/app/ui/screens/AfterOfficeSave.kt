/*
 * Delegates to settingsScreenAfter and returns its result unchanged, as the other save steps do.
 */
package com.seltatra.app.ui.screens

internal fun afterOfficeSave() =
    settingsScreenAfter()
