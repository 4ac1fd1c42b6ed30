/*
 * Records an approving decision by passing the grant's id and true to Repo.decideCustody.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.GrantRow
import com.seltatra.app.data.Repo

/** Approve one pending grant. */
suspend fun reviewGrantDecideYes(g: GrantRow) {
    Repo.decideCustody(g.id, true)
}
