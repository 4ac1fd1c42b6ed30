/*
 * Fetches a project's account row for staff callers only; other callers, or no match, get null.
 */
package com.seltatra.app.data

// --- حسابات المشاريع ---
suspend fun Repo.loadProjectAccount(staff: Boolean, id: String): ProjectAccount? {
    if (!staff) return null
    return db.from("project_accounts").select() {
        filter { eq("project_id", id) }
    }.decodeList<ProjectAccount>().firstOrNull()
}
