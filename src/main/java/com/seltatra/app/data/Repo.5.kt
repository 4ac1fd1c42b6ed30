package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object Repo {

    suspend fun clientProjects(officeId: String): List<ClientProjectView> =
        getDb().from("projects")
            .select(Columns.raw("id, name, address, start_date, expected_end, items:project_items(id, name, position, done_at)")) {
                filter { eq("office_id", officeId) }
                order("created_at", Order.ASCENDING)
            }.decodeList()

    suspend fun review(officeId: String): ReviewData = coroutineScope {
        val leftP = async { getDb().from("project_staff")
            .select(Columns.raw("project:projects(id, name, office_id), user:memberships(id, full_name, office_id)")) {
                filter { eq("role", "supervisor") }
            }.decodeList<StaffProjectLink>()
            .filter { it.project?.office_id == officeId && it.member != null }
            .sortedWith(compareBy({ it.member?.full_name ?: "" }, { it.project?.name ?: "" }))
        }
        val upP = async { getDb().from("projects")
            .select(Columns.raw("id, name")) { filter { eq("office_id", officeId) } }
            .decodeList<ProjectRef>().associateBy { it.id }
        }
        // Both queries run concurrently; the inbox query starts only after both have returned.
        val leftover = leftP.await()
        val ups = upP.await()

        val inbox = expenses({
            eq("route", "owner")
            // Builds a quoted IN list, e.g. ("a","b"), from the statuses waiting on the owner.
            rawFilter("status", "in", "(${AppUpdates.WAITING_ON_OWNER.joinToString(",") { "\"$it\"" }})")
        }, orderBy = "forwarded_at", ascending = false)

        ReviewData(leftover, ups, inbox)
    }

    suspend fun expense(id: String): ExpenseRow? = getDb().from("expenses")
        .select(Columns.raw(
            "*, project:projects(name), item:project_items(name), worker:workers(full_name, trade), " +
            "spender:memberships!expenses_spender_id_fkey(full_name, role), " +
            "forwarder:memberships!expenses_forwarded_by_fkey(full_name), " +
            "reviewer:memberships!expenses_reviewed_by_fkey(full_name)"
        )) { filter { eq("id", id) } }
        .decodeAs<List<ExpenseRow?>>().firstOrNull()

    suspend fun reviewExpense(
        id: String, action: String, reason: String? = null, note: String? = null,
        project: String? = null, item: String? = null, kind: ExpenseKind? = null
    ) {
        // Every parameter is sent even when null; kind is sent by its key.
        getDb().rpc("review_expense", params(
            "p_expense" to id, "p_action" to action, "p_reason" to reason,
            "p_note" to note, "p_project" to project, "p_item" to item, "p_kind" to kind?.key
        ))
    }

    suspend fun acceptExpenses(ids: List<String>): Int =
        getDb().rpc("accept_expenses", params("p_expenses" to ids)).decodeAs<Int>()

    /** A project with its items; with [staff], also the people working on it. */
    suspend fun project(id: String, staff: Boolean): ProjectDetail = coroutineScope {
        val projectQ = async {
            getDb().from("projects")
                .select(Columns.raw("*, items:project_items(*)")) { filter { eq("id", id) } }
                .decodeSingle<ProjectRow>()
        }
        // The team is fetched only when staff is requested; otherwise the detail carries null.
        val teamQ = async {
            if (staff) {
                getDb().rpc("project_team", params("p_project" to id)).decodeList<MemberRef>()
            } else null
        }
        ProjectDetail(projectQ.await(), teamQ.await())
    }

    /** A project's recorded client payments (newest first). */
    suspend fun payments(projectId: String): List<PaymentRow> =
        getDb().from("client_payments")
            .select(Columns.raw("*, recorder:memberships(full_name)")) {
                filter { eq("project_id", projectId) }
                order("paid_on", Order.DESCENDING)
            }.decodeList()

    /**
     * Drafts are excluded; only the 100 most recent by spend date are returned.
     */
    suspend fun projectMoves(projectId: String): List<ExpenseRow> = expenses({
        eq("project_id", projectId)
        neq("status", "draft")
    }, orderBy = "spent_on", ascending = false, limit = 100)

    /** Office owners, engineers and supervisors that can be put on a project;
     *  disabled members are left out. */
    suspend fun projectTeamChoices(officeId: String): List<MemberRef> =
        getDb().from("memberships")
            .select(Columns.raw("id, full_name, role, status")) {
                filter {
                    eq("office_id", officeId)
                    isIn("role", listOf("owner", "engineer", "supervisor"))
                    neq("status", "disabled")
                }
                order("created_at", Order.ASCENDING)
            }.decodeList()
}
