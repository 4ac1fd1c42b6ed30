/*
 * Cancels an invite through Repo, passing only the member's id and suspending until the call
 * returns.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.Repo
import com.seltatra.app.data.TeamMember

internal suspend fun cancelMemberInvite(
    m: TeamMember,
) {
    Repo.cancelInvite(m.id)
}
