/*
 * Confirms a grant's custody by passing its id and true to Repo.confirmCustody.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.GrantRow
import com.seltatra.app.data.Repo

/** يؤكّد العهدة. */
internal suspend fun confirmGrant(row: GrantRow) {
    Repo.confirmCustody(row.id, true)
}
