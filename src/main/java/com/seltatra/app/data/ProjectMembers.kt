package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns

// Team assigned to a project, with each member's membership details.
suspend fun fetchProjectMembers(projectId: String): List<ProjectMember> =
    Repo.db.from("project_members")
        .select(Columns.raw("is_manager, membership:memberships(id, full_name, role, status)")) {
            // Only project_id is filtered, so members of any membership status are returned.
            filter { eq("project_id", projectId) }
        }
        .decodeList()
