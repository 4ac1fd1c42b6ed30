/*
 * A suspend action that does nothing, for slots needing no work.
 */
package com.seltatra.app.ui.screens

internal suspend fun noOpNewProjectAction() { }
