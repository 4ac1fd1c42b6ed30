package com.seltatra.app.ui.screens

/**
 * Does nothing and returns at once, without suspending.
 */
private suspend fun noOpNewProjectAction() { }
