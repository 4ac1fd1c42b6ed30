/*
 * Fetches up to 15 grants of one office, whatever their status.
 */
package com.seltatra.app.data

internal suspend fun custodyOverviewGrants(officeId: String): List<GrantRow> =
    Repo.grants(block = { eq(column = "office_id", value = officeId) },
                limit = 15)
