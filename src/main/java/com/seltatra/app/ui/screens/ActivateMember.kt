package com.seltatra.app.ui.screens

import com.seltatra.app.data.Repo
import com.seltatra.app.data.TeamMember

/**
 * Only the member's id reaches Repo, which is asked to mark it active.
 */
internal suspend fun activateMember(member: TeamMember) {
    Repo.setMemberActive(member.id, true)
}
