/*
 * Assembles the owner home view for one office: six loads start concurrently in a coroutine scope,
 * and the projects result decides whether onboarding counts are also queried.
 */
package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Count
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun Repo.loadOwnerHome(office: Office): Repo.OwnerHome = coroutineScope {
    val projectsJob = async { ownerHomeProjectsWithAccounts(office) }
    val custodyJob = async { ownerHomeCustodyRows(office) }
    val treasuryJob = async { ownerHomeTreasury(office) }
    val queueJob = async { ownerHomeExpenseRows(office) }
    val grantsJob = async { ownerHomeGrantRows(office) }
    val logJob = async { ownerHomeAuditRows(office) }
    // Projects are awaited first because onboarding depends on them, while the other five loads
    // keep running meanwhile.
    val projects = projectsJob.await()
    // Onboarding state is only computed while the office has no entries in the first list
    val onboarding = if (projects.isEmpty()) {
        // An exact count with limit(1) reports every matching non-owner, non-client membership
        // while fetching at most one row.
        val members = db.from("memberships").select() {
            count(Count.EXACT)
            filter {
                eq("office_id", office.id)
                neq("role", "owner")
                neq("role", "client")
            }
            limit(1)
        }.countOrNull() ?: 0L
        val limits = db.from("audit_log").select() {
            count(Count.EXACT)
            filter {
                eq("office_id", office.id)
                eq("action", "office.limits")
            }
            limit(1)
        }.countOrNull() ?: 0L
        // Limits count as set once any office.limits audit entry exists, so a count of 2 gives
        // true.
        Repo.Onboarding(members, limits > 0L, office.openingSetAt != null)
    } else null
    Repo.OwnerHome(projects, custodyJob.await(), treasuryJob.await(), queueJob.await(), grantsJob.await(), logJob.await(), onboarding)
}
