package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

// Loads the projects owned by this office, newest first, with their client row
// joined. `status = "all"` skips the status filter.
suspend fun loadProjectRowsForOffice(officeId: String, status: String): List<ProjectRow> =
    Repo.db.from("projects").select(
        Columns.raw("*, client:clients(id, full_name, phone, membership_id)")
    ) {
        filter {
            eq("office_id", officeId)
            // This is added to the office filter, and any value other than "all" must match
            // exactly, so an unknown status returns an empty list.
            if (status != "all") eq("status", status)
        }
        order("created_at", Order.DESCENDING)
    }.decodeList<ProjectRow>()
