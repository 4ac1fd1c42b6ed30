/*
 * Records a declining decision by passing the grant's id and false to Repo.decideCustody.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.GrantRow
import com.seltatra.app.data.Repo

/** Decline one pending grant. */
suspend fun reviewGrantDecideNo(g: GrantRow) {
    Repo.decideCustody(g.id, false)
}
