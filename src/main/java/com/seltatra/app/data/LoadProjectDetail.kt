package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads the project row (with its client), then its members, items, account
// and totals in parallel. The `staff` flag is passed on to the account and
// totals loaders. Returns null when no project with this id is visible.
suspend fun CoroutineScope.loadProjectDetail(id: String, staff: Boolean): Repo.ProjectDetail? {
    // Runs first and alone, so an unknown or hidden id returns null before the other four queries
    // start.
    val row = Repo.db.from("projects").select(
        Columns.raw("*, client:clients(full_name, phone, membership_id)")
    ) { filter { eq("id", id) } }.decodeList<ProjectRow>().firstOrNull() ?: return null
    // All four start before any await, so they run concurrently.
    val members = async { fetchProjectMembers(id) }
    val items = async { fetchProjectItems(id) }
    val account = async { Repo.loadProjectAccount(staff, id) }
    val totals = async { fetchProjectTotals(staff, id) }
    return Repo.ProjectDetail(row, members.await(), items.await(), account.await(), totals.await())
}
