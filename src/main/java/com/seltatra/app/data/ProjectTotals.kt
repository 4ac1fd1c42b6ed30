package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Order

// Item totals for a project; an empty list unless staff is set.
suspend fun fetchProjectTotals(staff: Boolean, projectId: String): List<ItemTotal> {
    // Non-staff callers get an empty list, indistinguishable from a project without totals.
    if (!staff) return emptyList()
    return Repo.db.from("project_item_totals").select {
        filter { eq("project_id", projectId) }
        order("position", Order.ASCENDING)
    }.decodeList()
}
