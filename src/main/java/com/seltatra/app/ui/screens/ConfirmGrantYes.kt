/*
 * Records a positive custody confirmation by passing the grant's id and true to Repo.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.GrantRow
import com.seltatra.app.data.Repo

/** Confirm the grant's custody. */
suspend fun confirmGrantYes(g: GrantRow) {
    Repo.confirmCustody(g.id, true)
}
