/*
 * Wraps the app's Supabase backend: table reads through Postgrest selects, writes through named
 * RPCs, receipt files in the "receipts" storage bucket, and account deletion through an edge
 * function. Each read names its columns as a raw string, including embedded related rows such as
 * client:clients(full_name), then filters by office or id, orders, and decodes into the
 * serializable models. Each write passes parameters prefixed with p_ to an RPC and, where the
 * caller needs a result, decodes the reply. The screen loaders engineerHome and expenseForm start
 * several reads at once inside coroutineScope and return only when all of them have finished. A
 * receipt is uploaded first, and the storage path it returns is then passed to submitExpense or
 * resubmitExpense and later to signedReceiptUrl.
 */
package com.seltatra.app.data

import io.github.jan.supabase.exceptions.SupabaseEncodingException
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Data access over the Supabase schema. */
object Repo {

    /** Loads the engineer's custody, pending grants, expenses and projects in parallel. */
    suspend fun engineerHome(me: Membership): EngineerHome = coroutineScope {
        // custodyOf yields null when the member has no member_custody row, so EngineerHome.pos can
        // be null.
        val pos = async { custodyOf(me.membershipId) }
        // Only grants for this membership still in awaiting_confirm are loaded; passing true for
        // ascending lists them oldest first by created_at.
        val grants = async {
            grants({
                eq("membership_id", me.membershipId)
                eq("status", "awaiting_confirm")
            }, true)
        }
        val exp = async { engineerExpenses(me) }
        // This covers every active project in the office and is not narrowed to the member; each
        // EngProject carries its members with membership_id and is_manager.
        val projects = async { engineerProjects(me.officeId) }
        // The order of the awaits does not matter for correctness. If any child throws,
        // coroutineScope cancels the other reads and rethrows, so no partial EngineerHome is
        // built.
        EngineerHome(pos.await(), grants.await(), exp.await(), projects.await())
    }

    /** Loads the active projects, workers and (for non-staff) the remaining custody in parallel. */
    suspend fun expenseForm(officeId: String, memberId: String, staff: Boolean): ExpenseForm = coroutineScope {
        val projects = async { formProjects(officeId) }
        val workers = async { workers(officeId) }
        // Staff get null. Non-staff get the custody row's remaining amount, or 0.0 when there is
        // no row. For example, staff=false with no row gives remaining 0.0.
        val remaining = async { if (staff) null else (custodyOf(memberId)?.remaining ?: 0.0) }
        ExpenseForm(projects.await(), workers.await(), remaining.await())
    }

    /** The office's active projects with their client name and items, for the expense form. */
    suspend fun formProjects(officeId: String): List<FormProject> =
        db.from("projects")
            .select(Columns.raw("id, name, client:clients(full_name), items:project_items(id, name, position)")) {
                // Only active projects of the given office are listed, and the newest are first
                // because of the descending created_at order.
                filter {
                    eq("office_id", officeId)
                    eq("status", "active")
                }
                // Items are not sorted by the query; the map below sorts each project's items by
                // position on the client.
                order("created_at", Order.DESCENDING)
            }.decodeList<FormProjectRow>()
            .map { row ->
                FormProject(row.id, row.name, row.client?.fullName, row.items.sortedBy { it.position })
            }

    // ---------- Processing ----------

    suspend fun setCapital(memberId: String, amount: Double) {
        // The notes parameter is always sent as an empty string; the member id and the new amount
        // go to set_custody unchanged.
        db.rpc("set_custody", buildJsonObject {
            put("p_member", memberId); put("p_newamount", amount); put("p_notes", "")
        })
    }

    /**
     * Renames a member by their id. Returns the number of rows renamed,
     * or 0 when the response carries no count.
     */
    suspend fun setMemberName(memberId: String, fullName: String): Int =
        db.rpc("set_member_name", buildJsonObject {
            // The raw response text is parsed as an Int. A body of "1" gives 1, while an empty,
            // null or non-numeric body falls back to 0.
            put("p_member", memberId); put("p_full_name", fullName)
        }).data?.toIntOrNull() ?: 0

    /** Invite link for the given code. */
    fun inviteUrl(code: String) = "$APP_ORIGIN/invite/$code"

    /**
     * A getter rather than a stored value, so Supa.db is read again on every access.
     */
    val db: Postgrest get() = Supa.db

    // ---- memberships / office ----
    suspend fun memberships(): List<Membership> =
        db.rpc("my_memberships").decodeList<Membership>()

    /**
     * first() throws NoSuchElementException when no office row with that id is returned.
     */
    suspend fun office(id: String): Office =
        db.from("offices").select { filter { eq("id", id) } }.decodeList<Office>().first()

    /**
     * The RPC's reply is decoded directly as a Boolean for the given email.
     */
    suspend fun canSignIn(email: String): Boolean =
        db.rpc("can_sign_in", params("p_email" to email)).decodeAs<Boolean>()

    /**
     * governorate and phone may be null and are forwarded as null parameters. The reply is decoded
     * as a String.
     */
    suspend fun createOffice(name: String, owner: String, governorate: String?,
        phone: String? = null): String =
        db.rpc("create_office", params(
            "p_name" to name, "p_owner_name" to owner, "p_governorate" to governorate,
            "p_phone" to phone,
        )).decodeAs<String>()

    // ---- account deletion ----
    suspend fun deletionPreview(): DeletionPreview =
        db.rpc("account_deletion_preview").decodeAs<DeletionPreview>()

    // Self account deletion through the "delete-account" edge function; any non-2xx status fails.
    @Suppress("DEPRECATION")
    suspend fun deleteAccount() {
        // The body is the JSON object {"confirm":"delete"}.
        val r = Supa.functions.invoke("delete-account",
            body = JsonObject(mapOf("confirm" to kotlinx.serialization.json.JsonPrimitive("delete"))))
        // Any non-2xx status throws IllegalStateException with the message "delete_failed"; a 2xx
        // status returns with no value.
        if (!r.status.isSuccess()) error("delete_failed")
    }

    /**
     * Decodes the invite_details reply for one membership id into an Invite.
     */
    suspend fun inviteDetails(id: String): Invite =
        db.rpc("invite_details", params("p_membership" to id)).decodeAs<Invite>()

    /**
     * Accepting returns the RPC's reply decoded as a String.
     */
    suspend fun acceptInvite(id: String): String =
        db.rpc("accept_invite", params("p_membership" to id)).decodeAs<String>()

    // --- Acceso: custodia y roles --------------------

    /** Memberships no invitadas de la oficina con su métrica de custodia. */
    suspend fun custodyRows(officeId: String): List<CustodyRow> =
        db.from("member_custody").select { filter {
            // Restricts the rows to this office and drops members whose status is "invited", so
            // pending invitees get no custody row here.
            eq("office_id", officeId)
            neq("status", "invited")
        } }.decodeList()

    /** Métrica de custodia de una membership; null si no hay fila. */
    suspend fun custodyOf(memberId: String): CustodyRow? =
        db.from("member_custody").select { filter { eq("membership_id", memberId) } }
            .decodeList<CustodyRow>().firstOrNull()

    /** Cambio de rol vía RPC. */
    suspend fun setMemberRole(id: String, role: Role) {
        // The Role value is passed as it stands, unlike inviteMember, which sends role.key.
        db.rpc("set_member_role", params("p_membership" to id, "p_role" to role))
    }

    // --- Join codes y auto-alta -------------------------------

    suspend fun officeJoinCode(officeId: String): String =
        db.rpc("office_join_code", params("p_office" to officeId)).decodeAs()

    /**
     * Returns the new code as decoded from the RPC reply.
     */
    suspend fun regenerateJoinCode(officeId: String): String =
        db.rpc("regenerate_join_code", params("p_office" to officeId)).decodeAs()

    /**
     * Looks up what a join code refers to without joining, decoded into JoinPreview.
     */
    suspend fun joinPreview(code: String): JoinPreview =
        db.rpc("join_preview", params("p_code" to code)).decodeAs()

    /**
     * Joins the office named by the code under the given name and role and returns the RPC's
     * String reply.
     */
    suspend fun joinWithCode(code: String, name: String, role: Role): String =
        db.rpc("join_with_code", params("p_code" to code, "p_full_name" to name, "p_role" to role)).decodeAs()

    /**
     * The RPC's reply is ignored, and an error from the call propagates to the caller.
     */
    suspend fun declineInvite(id: String) {
        db.rpc("decline_invite", params("p_membership" to id))
    }

    // —— Reads ——
    suspend fun treasury(officeId: String): Treasury? =
        db.from("office_treasury").select { filter { eq("office_id", officeId) } }
            .decodeAs<List<Treasury?>>().firstOrNull()

    /**
     * Shared expense query. The caller's block supplies the filters, orderBy and ascending set the
     * sort, and a null limit adds no limit clause. All callers get the EXPENSE_SELECT column set.
     */
    suspend fun expenses(block: PostgrestFilterBuilder.() -> Unit, orderBy: String, ascending: Boolean, limit: Long? = null): List<ExpenseRow> =
        db.from("expenses").select(
            Columns.raw(EXPENSE_SELECT)
        ) { filter(block); order(orderBy, if (ascending) Order.ASCENDING else Order.DESCENDING); if (limit != null) limit(limit) }
            .decodeList<ExpenseRow>()

    /**
     * The sort is always on created_at, newest first by default; the caller controls only the
     * filters, the direction and an optional limit.
     */
    suspend fun grants(block: PostgrestFilterBuilder.() -> Unit, ascending: Boolean = false, limit: Long? = null): List<GrantRow> =
        db.from("custody_grants").select(
            Columns.raw(GRANT_SELECT)
        ) { filter(block); order("created_at", if (ascending) Order.ASCENDING else Order.DESCENDING); if (limit != null) limit(limit) }
            .decodeList<GrantRow>()

    @Throws(SupabaseEncodingException::class)
    suspend fun signedReceiptUrl(path: String): String =
        Supa.storage.from("receipts").createSignedUrl(path, 10.minutes)

    /**
     * Uses the same office and active-status filter as formProjects, but also embeds address,
     * items' done_at and project members. Items stay in the order returned and are not sorted by
     * position.
     */
    suspend fun engineerProjects(officeId: String): List<EngProject> {
        return db.from("projects").select(Columns.raw("id, name, address, client:clients(full_name), items:project_items(id, name, position, done_at), members:project_members(is_manager, membership_id)")) {
            filter { eq("office_id", officeId); eq("status", "active") }
            order("created_at", Order.DESCENDING)
        }.decodeList<EngProject>()
    }

    /**
     * Newest entries come first and at most limit rows are returned; each row embeds the acting
     * member's name and role.
     */
    suspend fun auditLog(officeId: String, limit: Long): List<AuditRow> =
        db.from("audit_log").select(Columns.raw("id, action, details, created_at, actor:memberships(full_name, role)")) {
            filter { eq("office_id", officeId) }
            order("created_at", Order.DESCENDING)
            limit(limit)
        }.decodeList<AuditRow>()

    /**
     * No status filter is applied, so finished projects are included too, oldest first.
     */
    suspend fun clientProjects(officeId: String): List<ClientProjectView> =
        db.from("projects")
            .select(Columns.raw("id, name, address, start_date, expected_end, items:project_items(id, name, position, done_at)")) {
                filter { eq("office_id", officeId) }
                order("created_at", Order.ASCENDING)
            }.decodeList()

    /**
     * Decoding into a list of nullable rows and taking firstOrNull gives null when no expense has
     * that id.
     */
    suspend fun expense(id: String): ExpenseRow? = db.from("expenses")
        .select(Columns.raw(EXPENSE_SELECT)) { filter { eq("id", id) } }
        .decodeAs<List<ExpenseRow?>>().firstOrNull()

    /**
     * action is forwarded as a plain string. A null kind sends null, otherwise its key, and the
     * other optional fields default to null.
     */
    suspend fun reviewExpense(
        id: String, action: String, reason: String? = null, note: String? = null,
        project: String? = null, item: String? = null, kind: ExpenseKind? = null
    ) {
        db.rpc("review_expense", params(
            "p_expense" to id, "p_action" to action, "p_reason" to reason,
            "p_note" to note, "p_project" to project, "p_item" to item, "p_kind" to kind?.key
        ))
    }

    /**
     * Returns the count decoded from the accept_expenses reply for the whole list of ids sent in
     * one call.
     */
    suspend fun acceptExpenses(ids: List<String>): Int =
        db.rpc("accept_expenses", params("p_expenses" to ids)).decodeAs<Int>()

    /** A project's recorded client payments (newest first). */
    suspend fun payments(projectId: String): List<PaymentRow> =
        db.from("client_payments")
            .select(Columns.raw("*, recorder:memberships(full_name)")) {
                // Sorted by paid_on descending; each row embeds the recording member's full name.
                filter { eq("project_id", projectId) }
                order("paid_on", Order.DESCENDING)
            }.decodeList()

    /**
     * Drafts are excluded. The list is sorted by spent_on, newest first, and capped at 100 rows.
     */
    suspend fun projectMoves(projectId: String): List<ExpenseRow> = expenses({
        eq("project_id", projectId)
        neq("status", "draft")
    }, orderBy = "spent_on", ascending = false, limit = 100)

    /** Office owners, engineers and supervisors that can be put on a project;
     *  disabled members are left out. */
    suspend fun projectTeamChoices(officeId: String): List<MemberRef> =
        db.from("memberships")
            .select(Columns.raw("id, full_name, role, status")) {
                // Only owner, engineer and supervisor roles are eligible, and only the disabled
                // status is excluded, so invited members still appear.
                filter {
                    eq("office_id", officeId)
                    isIn("role", listOf("owner", "engineer", "supervisor"))
                    neq("status", "disabled")
                }
                // Oldest memberships come first.
                order("created_at", Order.ASCENDING)
            }.decodeList()

    // ── Projects (RPCs) ──

    suspend fun createProject(
        officeId: String, name: String, address: String?,
        clientName: String, clientPhone: String, clientCanView: Boolean,
        start: String?, end: String?, contract: String,
        percent: Double?, fee: Double?, lowAlert: Double?,
        items: List<String>, manager: String, members: List<String>, clientEmail: String = "",
    ): String {
        // Start and end dates travel as strings. Nullable percent, fee and lowAlert become null
        // parameters, and the reply is decoded as a String.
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

    /**
     * The payment method goes as its key and the date as the caller's string; the RPC's reply is
     * ignored.
     */
    suspend fun recordPayment(projectId: String, amount: Double, method: PayMethod, paidOn: String, note: String?) {
        db.rpc(
            "record_client_payment",
            params("p_project" to projectId, "p_amount" to amount, "p_method" to method.key, "p_paid_on" to paidOn, "p_note" to note)
        )
    }

    /**
     * One call sets the done state in either direction depending on done.
     */
    suspend fun setItemDone(itemId: String, done: Boolean) {
        db.rpc("set_item_done", params("p_item" to itemId, "p_done" to done))
    }

    /**
     * Adds an item by name to the project; the reply is ignored.
     */
    suspend fun addItem(projectId: String, name: String) {
        db.rpc("add_project_item", params("p_project" to projectId, "p_name" to name))
    }

    /**
     * Sends the manager and the member list in one call.
     */
    suspend fun setProjectTeam(projectId: String, manager: String, members: List<String>) {
        db.rpc("set_project_team", params("p_project" to projectId, "p_manager" to manager, "p_members" to members))
    }

    // ── Custody ──

    suspend fun custodyRecipients(officeId: String, myId: String): List<MemberRef> = db.from("memberships")
        .select(Columns.raw("id, full_name, role, status")) {
            // Only active accountants, engineers and supervisors qualify. The caller's own id is
            // removed on the client after decoding, so the query still returns that row.
            filter { eq("office_id", officeId); isIn("role", listOf("accountant", "engineer", "supervisor")); eq("status", "active") }
            order("created_at", Order.ASCENDING)
        }
        .decodeList<MemberRef>()
        .filter { it.id != myId }

    // ── Money: custody and returns ───────────────────────────────────────

    suspend fun member(officeId: String, id: String): MemberRef? =
        db.from("memberships")
            .select(Columns.raw("id, full_name, role, status")) {
                // Both the id and the office must match, so a member of another office yields
                // null.
                filter { eq("id", id); eq("office_id", officeId) }
            }
            .decodeAs<List<MemberRef?>>().firstOrNull()

    /**
     * The method goes as its key, purpose may be null, and the reply decodes into GiveResult.
     */
    suspend fun giveCustody(
        officeId: String, memberId: String, amount: Double,
        method: PayMethod, purpose: String?,
    ): GiveResult = db.rpc("give_custody", params(
        "p_office" to officeId, "p_member" to memberId,
        "p_amount" to amount, "p_method" to method.key, "p_purpose" to purpose,
    )).decodeAs()

    /**
     * received reports whether the money arrived; an optional note accompanies it.
     */
    suspend fun confirmCustody(grantId: String, received: Boolean, note: String? = null) {
        db.rpc("confirm_custody", params(
            "p_grant" to grantId, "p_received" to received, "p_note" to note,
        ))
    }

    /**
     * approve selects between approving and rejecting in a single RPC, with an optional note.
     */
    suspend fun decideCustody(grantId: String, approve: Boolean, note: String? = null) {
        db.rpc("decide_custody", params(
            "p_grant" to grantId, "p_approve" to approve, "p_note" to note,
        ))
    }

    /**
     * Cancels a grant by id; the reply is ignored.
     */
    suspend fun cancelCustody(grantId: String) {
        db.rpc("cancel_custody", params("p_grant" to grantId))
    }

    suspend fun recordReturn(
        officeId: String, memberId: String, amount: Double,
        method: PayMethod, note: String?,
    ) {
        // Records money handed back by a member, using the same parameter shape as giveCustody but
        // with note in place of purpose.
        db.rpc("record_custody_return", params(
            "p_office" to officeId, "p_member" to memberId,
            "p_amount" to amount, "p_method" to method.key, "p_note" to note,
        ))
    }

    /**
     * Workers of the office sorted by full_name in ascending order.
     */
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
     * Same parameter mapping as submitExpense but keyed by the existing expense id and without
     * p_draft.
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

    /**
     * Deletes a draft expense by id through delete_draft.
     */
    suspend fun deleteDraft(id: String) {
        db.rpc("delete_draft", params("p_expense" to id))
    }

    // Uploads a receipt to the "receipts" bucket and returns its storage path.
    suspend fun uploadReceipt(officeId: String, bytes: ByteArray, isPdf: Boolean): String {
        // Throws IllegalStateException "not_signed_in" before any upload when there is no current
        // user.
        val userId = Supa.userId() ?: error("not_signed_in")
        val ext = if (isPdf) "pdf" else "jpg"
        // For example, office "o1", user "u1" and a photo give "o1/u1/<random-uuid>.jpg". The
        // random UUID keeps paths distinct between uploads.
        val path = "$officeId/$userId/${UUID.randomUUID()}.$ext"
        Supa.storage.from("receipts").upload(path, bytes) {
            // With upsert off, an upload to a path that already exists fails rather than replacing
            // that file.
            upsert = false
            contentType = if (isPdf) ContentType.Application.Pdf else ContentType.Image.JPEG
        }
        // The storage path is returned, not a URL; it is what submitExpense stores and what
        // signedReceiptUrl takes.
        return path
    }

    // ==========================================================================
    // Team and clients
    // ==========================================================================

    suspend fun team(officeId: String): List<TeamMember> =
        db.from("memberships").select(Columns.raw(
            "id, full_name, phone, email, role, status, invite_expires_at, " +
            "projects:project_members(is_manager, project:projects(name, status))"
        )) {
            // Every role except client is listed, including invited and disabled members. Each
            // embeds its projects with is_manager and the project's name and status.
            filter { eq("office_id", officeId); neq("role", "client") }
            order("created_at", Order.ASCENDING)
        }.decodeList()

    /**
     * Each client embeds its membership status and the contract and supervision terms of its
     * projects, oldest client first.
     */
    suspend fun clients(officeId: String): List<ClientWithProjects> =
        db.from("clients").select(Columns.raw(
            "id, full_name, phone, email, membership:memberships(status), " +
            "projects(name, contract, supervision_percent, supervision_fee, client_can_view)"
        )) {
            filter { eq("office_id", officeId) }
            order("created_at", Order.ASCENDING)
        }.decodeList()

    // ----- offices -----

    /** Active projects of an office with their client names, oldest first. */
    suspend fun activeProjects(officeId: String): List<ProjectChoice> =
        db.from("projects")
            .select(Columns.raw("id, name, client:clients(full_name)")) {
                // Same filter as formProjects, but sorted oldest first and without items.
                filter { eq("office_id", officeId); eq("status", "active") }
                order("created_at", Order.ASCENDING)
            }.decodeList()

    // ----- members -----

    suspend fun inviteMember(officeId: String, name: String, email: String, phone: String, role: Role, projects: List<String>) {
        // Unlike setMemberRole, the role goes as role.key; projects is the list of project ids to
        // attach.
        db.rpc("invite_member", params(
            "p_office" to officeId, "p_full_name" to name, "p_email" to email,
            "p_role" to role.key, "p_projects" to projects, "p_phone" to phone,
        ))
    }

    /**
     * Sends the invite again for one membership id.
     */
    suspend fun resendInvite(id: String) {
        db.rpc("resend_invite", params("p_membership" to id))
    }

    suspend fun cancelInvite(id: String) {
        db.rpc("cancel_invite", params("p_membership" to id))
    }

    /**
     * A single call both enables and disables, depending on active.
     */
    suspend fun setMemberActive(id: String, active: Boolean) {
        db.rpc("set_member_active", params("p_membership" to id, "p_active" to active))
    }

    // ----- office management -----

    suspend fun updateOffice(officeId: String, name: String, governorate: String) {
        // Sends the office's new name and governorate together.
        db.rpc("update_office", params("p_office" to officeId, "p_name" to name, "p_governorate" to governorate))
    }

    /**
     * The three limits are always sent together, so a caller changing one must pass the current
     * values of the other two.
     */
    suspend fun updateLimits(officeId: String, petty: Double, accountant: Double, custody: Double) {
        db.rpc("update_limits", params(
            "p_office" to officeId, "p_petty" to petty,
            "p_accountant" to accountant, "p_custody" to custody,
        ))
    }

    /** Sets an office's opening balance. */
    suspend fun setOpeningBalance(officeId: String, amount: Double) {
        // Sends the office id and amount to set_opening_balance.
        db.rpc("set_opening_balance", params("p_office" to officeId, "p_amount" to amount))
    }

    /** Today as a YYYY-MM-DD string in the app's timezone. */
    fun today(): String = LocalDate.now(ZoneId.of("Africa/Cairo")).toString()

    // Accountant "home" snapshot.
    data class AccountantHome(
        val custody: List<CustodyRow>,
        val treasury: Treasury?,
        val queue: List<ExpenseRow>,
        val forwarded: List<ExpenseRow>,
        val grants: List<GrantRow>,
    )

    // Custody balances, grant ledger, returns and the team members involved.
    data class CustodyOverview(
        val rows: List<CustodyRow>,
        val grants: List<GrantRow>,
        val returns: List<ReturnRow>,
        val team: List<MemberRef>,
    )

    /**
     * Decoded from clientProjects. Missing address, dates or items fall back to null or an empty
     * list.
     */
    @Serializable data class ClientProjectView(
        val id: String, val name: String,
        val address: String? = null,
        @SerialName("start_date") val startDate: String? = null,
        @SerialName("expected_end") val expectedEnd: String? = null,
        val items: List<ItemRow> = emptyList(),
    )

    // Projects embed their members together with each member's is_manager flag.

    @Serializable data class EngProjectMember(@SerialName("is_manager") val isManager: Boolean = false, @SerialName("membership_id") val membershipId: String)
    /**
     * Decoded straight from engineerProjects; the defaults let a payload without an embedded
     * client, items or members still decode.
     */
    @Serializable data class EngProject(val id: String, val name: String, val address: String? = null, val client: NameRef? = null, val items: List<ItemRow> = emptyList(), val members: List<EngProjectMember> = emptyList())

    /**
     * Result of engineerHome. pos is null when the member has no custody row.
     */
    @Serializable data class EngineerHome(val pos: CustodyRow?, val grants: List<GrantRow>,
        val expenses: List<ExpenseRow>, val projects: List<EngProject>)
    /**
     * Result of expenseForm; remaining is null for staff and a number otherwise.
     */
    @Serializable data class ExpenseForm(val projects: List<FormProject>, val workers: List<Worker>,
        val remaining: Double?)
    /**
     * Each field maps to one p_ parameter in submitExpense and resubmitExpense; kind is sent as
     * its key and overage as p_overage_mode.
     */
    @Serializable
    data class ExpenseInput(
        val projectId: String,
        val itemId: String?,
        val kind: ExpenseKind,
        val description: String,
        val amount: Double,
        val workerId: String?,
        val vendor: String?,
        val spentOn: String,
        val note: String?,
        val overage: String?
    )
    /**
     * Private decoding shape for formProjects, which maps it to FormProject after sorting the
     * items by position.
     */
    @Serializable
    private data class FormProjectRow(
        val id: String,
        val name: String,
        val client: NameRef? = null,
        val items: List<ItemRow> = emptyList(),
    )

    /**
     * members is a Long count; the two flags record whether limits and an opening balance are set.
     */
    data class Onboarding(val members: Long, val limitsSet: Boolean, val openingSet: Boolean)

    /**
     * Bundles an owner's projects, custody, treasury, review queue, grants, audit log and optional
     * onboarding state.
     */
    data class OwnerHome(
        val projects: List<ProjectWithAccount>,
        val custody: List<CustodyRow>,
        val treasury: Treasury?,
        val queue: List<ExpenseRow>,
        val grants: List<GrantRow>,
        val log: List<AuditRow>,
        val onboarding: Onboarding?,
    )

    /**
     * A payload lacking client still decodes, with client left null.
     */
    @Serializable
    data class ProjectChoice(val id: String, val name: String, val client: NameRef? = null)

    /**
     * One project's row together with its members, items, optional account and per-item totals.
     */
    data class ProjectDetail(
        val project: ProjectRow,
        val members: List<ProjectMember>,
        val items: List<ItemRow>,
        val account: ProjectAccount?,
        val totals: List<ItemTotal>,
    )

    /**
     * Groups pending and escalated expenses with open grants and custody rows.
     */
    data class ReviewData(
        val pending: List<ExpenseRow>,
        val escalated: List<ExpenseRow>,
        val grants: List<GrantRow>,
        val custody: List<CustodyRow>,
    )

    /**
     * A member's custody position alongside the grants, returns and expenses that make it up; pos
     * may be null.
     */
    data class Statement(
        val pos: CustodyRow?,
        val grants: List<GrantRow>,
        val returns: List<ReturnRow>,
        val expenses: List<ExpenseRow>,
    )

    /**
     * The treasury with its payments, grants, returns and direct expenses; treasury may be null.
     */
    data class TreasuryData(
        val treasury: Treasury?,
        val payments: List<PaymentRow>,
        val grants: List<GrantRow>,
        val returns: List<ReturnRow>,
        val direct: List<ExpenseRow>,
    )
}
