/*
 * Asks Repo to resend the invite by member id; failures reach the caller.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.Repo
import com.seltatra.app.data.TeamMember

internal suspend fun resendMemberInvite(member: TeamMember) {
    Repo.resendInvite(member.id)
}
