/*
 * Passes the office's treasury lookup straight through to Repo.treasury.
 */
package com.seltatra.app.data

internal suspend fun treasuryFetch(officeId: String) = Repo.treasury(officeId)
