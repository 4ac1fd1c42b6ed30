package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Count
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * All six loads start together; coroutineScope makes any failure cancel the others and fail the
 * whole home.
 */
suspend fun Repo.loadOwnerHome(office: Office): Repo.OwnerHome = coroutineScope {
    val p = async { ownerHomeProjectsWithAccounts(office) }
    val c = async { ownerHomeCustodyRows(office) }
    val t = async { ownerHomeTreasury(office) }
    val e = async { ownerHomeExpenseRows(office) }
    val g = async { ownerHomeGrantRows(office) }
    val l = async { ownerHomeAuditRows(office) }
    val people = p.await()
    // Onboarding state is only computed while the office has no entries in the first list
    val onboarding = if (people.isEmpty()) {
        // Count.EXACT with limit(1) still counts every matching row while fetching one; a missing
        // count becomes zero.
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
        Repo.Onboarding(members, limits > 0L, office.openingSetAt != null)
    } else null
    Repo.OwnerHome(people, c.await(), t.await(), e.await(), g.await(), l.await(), onboarding)
}
