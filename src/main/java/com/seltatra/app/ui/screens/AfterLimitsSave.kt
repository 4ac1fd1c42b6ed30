/*
 * Returns the result of settingsScreenAfter, with no logic of its own.
 */
package com.seltatra.app.ui.screens

internal fun afterLimitsSave() =
    settingsScreenAfter()
