package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.time.LocalDate
import java.time.ZoneId

object Repo {

    // ----- offices -----

    /** Active projects of an office with their client names, oldest first. */
    suspend fun activeProjects(officeId: String): List<ProjectChoice> =
        db.from("projects")
            .select(Columns.raw("id, name, client:clients(full_name)")) {
                // The two filters are ANDed, so only the office's projects whose status is
                // "active" come back.
                filter { eq("office_id", officeId); eq("status", "active") }
                order("created_at", Order.ASCENDING)
            }.decodeList()

    // ----- members -----

    suspend fun inviteMember(officeId: String, name: String, email: String, phone: String, role: Role, projects: List<String>) {
        // Keys must match invite_member's argument names exactly, because PostgREST resolves the
        // function by named arguments. Their order here does not matter, but a renamed key makes
        // the call fail.
        db.rpc("invite_member", params(
            "p_office" to officeId, "p_full_name" to name, "p_email" to email,
            "p_role" to role.key, "p_projects" to projects, "p_phone" to phone,
        ))
    }

    /**
     * The id is a membership id, not a user id, and it goes to the server as p_membership.
     */
    suspend fun resendInvite(id: String) {
        db.rpc("resend_invite", params("p_membership" to id))
    }

    suspend fun cancelInvite(id: String) {
        db.rpc("cancel_invite", params("p_membership" to id))
    }

    suspend fun setMemberActive(id: String, active: Boolean) {
        db.rpc("set_member_active", params("p_membership" to id, "p_active" to active))
    }

    // ----- office management -----

    suspend fun updateOffice(officeId: String, name: String, governorate: String) {
        db.rpc("update_office", params("p_office" to officeId, "p_name" to name, "p_governorate" to governorate))
    }

    suspend fun updateLimits(officeId: String, petty: Double, accountant: Double, custody: Double) {
        db.rpc("update_limits", params(
            "p_office" to officeId, "p_petty" to petty,
            "p_accountant" to accountant, "p_custody" to custody,
        ))
    }

    /** Sets an office's opening balance. */
    suspend fun setOpeningBalance(officeId: String, amount: Double) {
        db.rpc("set_opening_balance", params("p_office" to officeId, "p_amount" to amount))
    }

    /** Today as a YYYY-MM-DD string in the app's timezone. */
    fun today(): String = LocalDate.now(ZoneId.of("Africa/Cairo")).toString()
}
