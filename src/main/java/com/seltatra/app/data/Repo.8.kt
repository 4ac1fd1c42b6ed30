package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.ktor.http.ContentType
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.UUID

object Repo {

    // ==========================================================================
    // Expenses
    // ==========================================================================

    suspend fun submitExpense(officeId: String, input: ExpenseInput, receiptPath: String?, draft: Boolean): SubmitResult =
        db.rpc("submit_expense", params(
            "p_office" to officeId,
            "p_project" to input.projectId,
            "p_item" to input.itemId,
            "p_kind" to input.kind.key,
            "p_description" to input.description,
            "p_amount" to input.amount,
            "p_worker" to input.workerId,
            "p_vendor" to input.vendor,
            "p_spent_on" to input.spentOn,
            "p_receipt_path" to receiptPath,
            "p_note" to input.note,
            "p_overage_mode" to input.overage,
            "p_draft" to draft
        )).decodeAs()

    /**
     * Unlike submitExpense, this sends no office or draft flag, only the expense id and its new
     * fields.
     */
    suspend fun resubmitExpense(id: String, input: ExpenseInput, receiptPath: String?): SubmitResult =
        db.rpc("resubmit_expense", params(
            "p_expense" to id,
            "p_project" to input.projectId,
            "p_item" to input.itemId,
            "p_kind" to input.kind.key,
            "p_description" to input.description,
            "p_amount" to input.amount,
            "p_worker" to input.workerId,
            "p_vendor" to input.vendor,
            "p_spent_on" to input.spentOn,
            "p_receipt_path" to receiptPath,
            "p_note" to input.note,
            "p_overage_mode" to input.overage
        )).decodeAs()

    suspend fun deleteDraft(id: String) {
        // The RPC response is not decoded, so nothing is returned to the caller.
        db.rpc("delete_draft", params("p_expense" to id))
    }

    // Uploads a receipt to the "receipts" bucket and returns its storage path.
    suspend fun uploadReceipt(officeId: String, bytes: ByteArray, isPdf: Boolean): String {
        // Throws before any upload is attempted when no user is signed in.
        val userId = Supa.userId() ?: error("not_signed_in")
        val ext = if (isPdf) "pdf" else "jpg"
        // The path is office/user/random UUID plus extension, so each upload gets a fresh object
        // name.
        val path = "$officeId/$userId/${UUID.randomUUID()}.$ext"
        Supa.storage.from("receipts").upload(path, bytes) {
            // With upsert off, the upload fails rather than overwriting an object that already
            // exists at this path.
            upsert = false
            contentType = if (isPdf) ContentType.Application.Pdf else ContentType.Image.JPEG
        }
        return path
    }

    // ==========================================================================
    // Treasury
    // ==========================================================================

    suspend fun treasuryData(officeId: String) = coroutineScope {
        // first() throws if the view has no row for this office, which fails the whole scope and
        // cancels the other queries.
        val org = async { db.from("v_org_cash").select { filter { eq("office_id", officeId) } }.decodeList<OrgCash>().first() }
        val projects = async { db.from("v_project_balances").select { filter { eq("office_id", officeId) }; order("contract", Order.DESCENDING) }.decodeList<ProjectBalance>() }
        val texts = async { db.from("v_monthly_texts").select { filter { eq("office_id", officeId) }; order("month", Order.DESCENDING) }.decodeList<MonthlyText>() }
        val sitePay = async { db.from("site_payments").select { filter { eq("office_id", officeId) }; order("paid_at", Order.DESCENDING) }.decodeList<SitePayment>() }
        val invest = async { db.from("owner_investments").select { filter { eq("office_id", officeId) }; order("received_at", Order.DESCENDING) }.decodeList<OwnerInvestment>() }
        val vendors = async { db.from("v_vendor_balances").select { filter { eq("office_id", officeId) }; order("balance", Order.DESCENDING) }.decodeList<VendorDebt>() }
        // The queue is listed oldest first, in the order invoices entered it.
        val queue = async { db.from("v_treasury_queue").select { filter { eq("office_id", officeId) }; order("entered_at", Order.ASCENDING) }.decodeList<TreasuryInvoice>() }
        val recent = async {
            // Only the 30 paid or rejected expenses with the latest paid_at are returned.
            db.from("expenses").select { filter { eq("office_id", officeId); isIn("status", listOf("paid", "rejected")) }
                order("paid_at", Order.DESCENDING); limit(30) }.decodeList<TreasuryInvoice>()
        }
        // All eight queries run concurrently; any failure cancels the others and is rethrown from
        // here, so callers never get partial data.
        TreasuryData(org.await(), projects.await(), texts.await(), sitePay.await(), invest.await(), vendors.await(), queue.await(), recent.await())
    }

    // ==========================================================================
    // Team and clients
    // ==========================================================================

    suspend fun team(officeId: String): List<TeamMember> =
        db.from("memberships").select(Columns.raw(
            "id, full_name, phone, email, role, status, invite_expires_at, " +
            "projects:project_members(is_manager, project:projects(name, status))"
        )) {
            // Memberships with the client role are left out here; clients are listed by clients().
            filter { eq("office_id", officeId); neq("role", "client") }
            order("created_at", Order.ASCENDING)
        }.decodeList()

    suspend fun clients(officeId: String): List<ClientWithProjects> =
        db.from("clients").select(Columns.raw(
            "id, full_name, phone, email, membership:memberships(status), " +
            "projects(name, contract, supervision_percent, supervision_fee, client_can_view)"
        )) {
            filter { eq("office_id", officeId) }
            order("created_at", Order.ASCENDING)
        }.decodeList()

}
