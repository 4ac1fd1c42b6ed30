package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object Repo {

    // ── Projects (RPCs) ──

    suspend fun createProject(
        officeId: String, name: String, address: String,
        clientName: String, clientPhone: String, clientCanView: Boolean,
        start: String?, end: String?, contract: String,
        percent: Double?, fee: Double?, lowAlert: Double?,
        items: List<String>, manager: String, members: List<String>, clientEmail: String = "",
    ): String {
        return db.rpc(
            "create_project",
            params(
                "p_office" to officeId, "p_name" to name, "p_address" to address,
                "p_client_name" to clientName, "p_client_phone" to clientPhone,
                "p_client_can_view" to clientCanView, "p_start" to start,
                "p_expected_end" to end, "p_contract" to contract,
                "p_percent" to percent, "p_fee" to fee,
                "p_low_balance_alert" to lowAlert,
                "p_items" to items, "p_manager" to manager, "p_members" to members,
                "p_client_email" to clientEmail,
            )
        ).decodeAs()
    }

    suspend fun recordPayment(projectId: String, amount: Double, method: PayMethod, paidOn: String, note: String?) {
        db.rpc(
            "record_client_payment",
            params("p_project" to projectId, "p_amount" to amount, "p_method" to method.key, "p_paid_on" to paidOn, "p_note" to note)
        )
    }

    suspend fun setItemDone(itemId: String, done: Boolean) {
        db.rpc("set_item_done", params("p_item" to itemId, "p_done" to done))
    }

    suspend fun addItem(projectId: String, name: String) {
        db.rpc("add_project_item", params("p_project" to projectId, "p_name" to name))
    }

    suspend fun setProjectTeam(projectId: String, manager: String, members: List<String>) {
        db.rpc("set_project_team", params("p_project" to projectId, "p_manager" to manager, "p_members" to members))
    }

    // ── Custody ──

    suspend fun custodyOverview(officeId: String, myId: String): CustodyOverview = coroutineScope {
        // The three queries run at once inside coroutineScope, so if one fails the others are
        // cancelled and the error is thrown from this call.
        val held = async {
            db["v_custody_held"]
                .select { filter { eq("office_id", officeId) } }
                .decodeList<CustodyHeld>()
        }
        val spent = async {
            db["v_custody_spent"]
                .select { filter { eq("office_id", officeId) } }
                .decodeList<CustodySpent>()
        }
        val device = async {
            db["expenses"]
                .select { filter { eq("office_id", officeId); eq("paid_from_custody", true); eq("custody_owner", myId) } }
                .decodeList<DeviceSplit>()
        }

        val heldRows = held.await()
        val spentRows = spent.await()
        val myId2 = myId
        val totalHeld = heldRows.sumOf { it.heldAmount }
        val totalSpent = spentRows.sumOf { it.spentAmount }
        val inMyHands = heldRows.filter { it.engineerId == myId2 }.sumOf { it.heldAmount } -
            spentRows.filter { it.custodyOwner == myId2 }.sumOf { it.spentAmount }

        // A linked map keeps people in the order of their first bump, so the result order follows
        // the query rows.
        val balances = linkedMapOf<String, Double>()
        fun bump(id: String, delta: Double) { balances[id] = (balances[id] ?: 0.0) + delta }
        for (h in heldRows) {
            if (h.engineerId == myId2) continue          // money on my own devices = the chip above
            bump(h.engineerId, h.heldAmount)             // they hold my money
        }
        for (s in spentRows) {
            // Spent rows with no custody owner are ignored in the per-person balances, though they
            // still count in totalSpent.
            val owner = s.custodyOwner ?: continue
            if (owner == myId2 || s.accountantId == myId2) continue
            if (owner == s.accountantId) bump(owner, s.spentAmount)          // they paid, I owe them
            else bump(owner, -s.spentAmount); bump(s.accountantId, s.spentAmount) // mutual transfer
        }
        for (d in device.await()) {                       // mine, paid on their devices
            bump(d.engineerId, -d.amount)                 // I received it, so I owe them
        }
        CustodyOverview(totalHeld, totalSpent, inMyHands, balances)
    }

    suspend fun custodyRecipients(officeId: String, myId: String): List<MemberRef> = db.from("memberships")
        .select(Columns.raw("id, full_name, role, status")) {
            filter { eq("office_id", officeId); isIn("role", listOf("accountant", "engineer", "supervisor")); eq("status", "active") }
            order("created_at", Order.ASCENDING)
        }
        .decodeList<MemberRef>()
        .filter { it.id != myId }

    // ── Statement ──

    suspend fun statement(memberId: String): Statement = coroutineScope {
        // The ledger is fetched oldest first and then viewed in reverse, so the Statement gets the
        // newest entries first.
        val ledger = async {
            db["v_statement"]
                .select { filter { eq("member_id", memberId) }; order("ts", Order.ASCENDING) }
                .decodeList<LedgerEntry>()
                .asReversed()
        }
        val moves = async { myGivenExpenses(memberId) }
        Statement(ledger.await(), moves.await())
    }
}
