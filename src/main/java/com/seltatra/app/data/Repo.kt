package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Data access over the Supabase schema. */
object Repo {

    suspend fun home(me: Membership): Home {
        // Every role other than "engineer", including unknown ones, gets the owner home.
        return if (me.role == "engineer") engineerHome(me) else loadOwnerHome(me)
    }

    /** Loads the engineer's custody, pending grants, expenses and projects in parallel. */
    suspend fun engineerHome(me: Membership): EngineerHome = coroutineScope {
        val pos = async { custodyOf(me.membershipId) }
        val grants = async {
            grants({
                eq("membership_id", me.membershipId)
                eq("status", "awaiting_confirm")
            }, true)
        }
        val exp = async { expenses(me.membershipId) }
        val projects = async { engineerProjects(me.officeId) }
        // If any of the four loads fails, coroutineScope cancels the others and rethrows, so a
        // partial home is never returned.
        EngineerHome(pos.await(), grants.await(), exp.await(), projects.await())
    }

    /** Loads the active projects, workers and (for non-staff) the remaining custody in parallel. */
    suspend fun expenseForm(officeId: String, memberId: String, staff: Boolean): ExpenseForm = coroutineScope {
        val projects = async {
            db.from("projects")
                .select(Columns.raw("id, name, client:clients(full_name), items:project_items(id, name, position)")) {
                    filter {
                        eq("office_id", officeId)
                        eq("status", "active")
                    }
                    // Newest projects come first.
                    order("created_at", Order.DESCENDING)
                }.decodeList<FormProjectRow>()
                .map { row ->
                    FormProject(row.id, row.name, row.client?.fullName, row.items.sortedBy { it.position })
                }
        }
        val workers = async { workers(officeId) }
        // Staff get null, meaning no custody limit applies. A non-staff member without a custody
        // row gets 0.0, so null only ever means staff.
        val remaining = async { if (staff) null else (custodyOf(memberId)?.remaining ?: 0.0) }
        ExpenseForm(projects.await(), workers.await(), remaining.await())
    }

    suspend fun settings(officeId: String): Office {
        val radiusM = db.from("office_settings")
            .select()
            { filter { eq("office_id", officeId) } }
            .decodeSingleOrNull<OfficeSettingRow>()?.checkinRadiusM ?: 150
        val row = db.from("offices")
            .select(Columns.raw("name, phone, center_lat, center_lng")) {
                filter { eq("id", officeId) }
            }.decodeSingle<OfficeSettingsRow>()
        return Office(row.name, radiusM.toDouble(), row.centerLat, row.centerLng, row.phone)
    }

    suspend fun teamPositions(officeId: String): List<TeamPosition> = allTeamPositions(officeId)

    suspend fun teamGrants(officeId: String): List<Grant> = grants({
        eq("office_id", officeId)
    }, false)

    // ---------- Processing ----------

    suspend fun setCapital(memberId: String, amount: Double) {
        db.rpc("set_custody", buildJsonObject {
            put("p_member", memberId); put("p_newamount", amount); put("p_notes", "")
        })
    }

    suspend fun topUp(memberId: String, amount: Double) {
        // Zero or negative amounts return without writing anything, so callers get no error for
        // them.
        if (amount <= 0) return
        introws("point_custody_transactions")
            .insert(CustodyTxInsert(memberId, "topup", amount, "افزایش عهده"))
    }

    suspend fun createTransfer(memberId: String, amount: Double, note: String?, officeId: String) {
        // This differs from createPayroll only in its category, "transfer".
        db.from("payment_orders").insert(PaymentOrderInsert(
            officeId = officeId, membershipId = memberId, category = "transfer",
            amount = amount, note = note,
        ))
    }

    suspend fun createPayroll(memberId: String, amount: Double, note: String?, officeId: String) {
        db.from("payment_orders").insert(PaymentOrderInsert(
            officeId = officeId, membershipId = memberId, category = "payroll",
            amount = amount, note = note,
        ))
    }

    suspend fun grantAllowance(allowanceId: String) {
        grantById(allowanceId)
    }

    suspend fun createExpense(
        category: String,
        amount: Double,
        note: String?,
        projectId: String?,
        itemId: String?,
        imageUrl: String?,
        me: Membership,
    ) {
        // Any role other than "engineer" files the order as "requested"; engineers file it
        // directly as "approved". Both are recorded with expense source "point".
        val staffRequest = me.role != "engineer"
        db.from("payment_orders").insert(PaymentOrderInsert(
            officeId = me.officeId, membershipId = me.membershipId,
            category = category, amount = amount, note = note,
            projectId = projectId, projectItemId = itemId, imageUrl = imageUrl,
            expenseSource = "point",
            status = if (staffRequest) "requested" else "approved",
        ))
    }

    /** Records an opening custody amount for a member. */
    suspend fun openCustody(memberId: String, amount: Double) {
        // Zero or negative amounts are skipped silently, so no opening row is written.
        if (amount <= 0) return
        introws("point_custody_transactions")
            .insert(CustodyTxInsert(memberId, "opening", amount, "عهدهٔ اولیه"))
    }

    /**
     * Renames a member by their id. Returns the number of rows renamed,
     * or 0 when the response carries no count.
     */
    suspend fun setMemberName(memberId: String, fullName: String): Int =
        db.rpc("set_member_name", buildJsonObject {
            put("p_member", memberId); put("p_full_name", fullName)
        }).data?.toIntOrNull() ?: 0

    /** Invite link for the given code. */
    fun inviteUrl(code: String) = "$APP_ORIGIN/invite/$code"
}
