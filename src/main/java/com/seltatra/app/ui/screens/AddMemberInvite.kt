/*
 * Sends an invitation for the current office, reading the name, role and project choices from
 * Compose state holders when it is called.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.Repo
import com.seltatra.app.data.Role
import com.seltatra.app.ui.Ctx

internal suspend fun addMemberInvite(ctx: Ctx, email: String, phone: String, nameState: MutableState<String>, roleState: MutableState<Role>, projectsState: MutableState<Set<String>>) {
    // The name is trimmed, while email and phone are passed unchanged; any exception from Repo
    // reaches the caller.
    Repo.inviteMember(
        ctx.office.id, nameState.value.trim(), email, phone,
        roleState.value,
        // Accountants are invited without a project list
        if (roleState.value == Role.Accountant) emptyList()
        else projectsState.value.toList()
    )
}
