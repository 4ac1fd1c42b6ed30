/*
 * Delegates entirely to settingsScreenAfter and returns its result unchanged.
 */
package com.seltatra.app.ui.screens

internal fun afterBalanceSave() =
    settingsScreenAfter()
