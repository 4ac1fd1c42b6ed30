/*
 * Saves a new role for one member through Repo, passing only the member's id.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.Repo
import com.seltatra.app.data.Role
import com.seltatra.app.data.TeamMember

internal suspend fun changeMemberRole(member: TeamMember, role: Role) {
    Repo.setMemberRole(member.id, role)
}
