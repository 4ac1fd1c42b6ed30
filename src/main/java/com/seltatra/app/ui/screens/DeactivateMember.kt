/*
 * Suspends while Repo marks the member inactive by id, passing false to setMemberActive.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.Repo
import com.seltatra.app.data.TeamMember

internal suspend fun deactivateMember(
    m: TeamMember,
) {
    Repo.setMemberActive(m.id, false)
}
