package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object Repo {

    // ── Money: custody and returns ───────────────────────────────────────

    suspend fun member(officeId: String, id: String): MemberRef? =
        db.from("memberships")
            .select(Columns.raw("id, full_name, role, status")) {
                // Matching office_id as well as id means a member of another office yields null,
                // the same as no row.
                filter { eq("id", id); eq("office_id", officeId) }
            }
            .decodeAs<List<MemberRef?>>().firstOrNull()


    /**
     * The payment method is sent as its key, not its name.
     */
    suspend fun giveCustody(
        officeId: String, memberId: String, amount: Double,
        method: PayMethod, purpose: String,
    ): GiveResult = db.rpc("give_custody", params(
        "p_office" to officeId, "p_member" to memberId,
        "p_amount" to amount, "p_method" to method.key, "p_purpose" to purpose,
    )).decodeAs()

    suspend fun confirmCustody(grantId: String, received: Boolean, note: String? = null) {
        // Any result from the call is discarded.
        db.rpc("confirm_custody", params(
            "p_grant" to grantId, "p_received" to received, "p_note" to note,
        ))
    }

    suspend fun decideCustody(grantId: String, approve: Boolean, note: String? = null) {
        db.rpc("decide_custody", params(
            "p_grant" to grantId, "p_approve" to approve, "p_note" to note,
        ))
    }

    suspend fun cancelCustody(grantId: String) {
        db.rpc("cancel_custody", params("p_grant" to grantId))
    }

    suspend fun recordReturn(
        officeId: String, memberId: String, amount: Double,
        method: PayMethod, note: String,
    ) {
        db.rpc("record_custody_return", params(
            "p_office" to officeId, "p_member" to memberId,
            "p_amount" to amount, "p_method" to method.key, "p_note" to note,
        ))
    }

    /**
     * Workers and sites load concurrently; inside coroutineScope a failure in either cancels the
     * other and is rethrown to the caller.
     */
    suspend fun expenseForm(officeId: String, memberId: String, staff: Boolean): ExpenseForm = coroutineScope {
        val w = async { workers(officeId) }
        val s = async {
            // Staff see only the sites assigned to them through staff_sites; rows whose joined
            // site is null are dropped by mapNotNull.
            if (staff) db.from("staff_sites")
                .select(Columns.raw("scope_type, site_id, sites(id, name)")) {
                    filter { eq("membership_id", memberId); eq("office_id", officeId) }
                }.decodeList<StaffSiteRow>().mapNotNull { it.site }
            else db.from("sites").select(Columns.raw("id, name")) {
                // Everyone else sees every active site in the office, oldest first.
                filter { eq("office_id", officeId); eq("status", "active") }
                order(column = "created_at", order = Order.ASCENDING)
            }.decodeList<Site>()
        }
        ExpenseForm(w.await(), s.await())
    }

    suspend fun workers(officeId: String): List<Worker> =
        db.from("workers").select(Columns.raw("id, full_name, trade")) {
            filter { eq("office_id", officeId) }
            order(column = "full_name", order = Order.ASCENDING)
        }.decodeList()

    /** يعيد معرّف العامل الجديد. */
    suspend fun addWorker(officeId: String, name: String, trade: String?): String =
        db.rpc("add_worker", params(
            "p_office" to officeId, "p_full_name" to name, "p_trade" to trade, "p_phone" to null,
        )).decodeAs()

}
