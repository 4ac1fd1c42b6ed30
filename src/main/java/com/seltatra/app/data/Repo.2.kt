package com.seltatra.app.data

import io.github.jan.supabase.postgrest.Postgrest
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

object Repo {

    /**
     * A getter, not a stored field, so every call reads the current Supa.db.
     */
    val db: Postgrest get() = Supa.db

    // ---- memberships / office ----
    suspend fun memberships(): List<Membership> =
        db.rpc("my_memberships").decodeList<Membership>()

    /**
     * first() throws NoSuchElementException when no office row matches the id, so a missing office
     * surfaces as an exception rather than null.
     */
    suspend fun office(id: String): Office =
        db.from("offices").select { filter { eq("id", id) } }.decodeList<Office>().first()

    suspend fun canSignIn(email: String): Boolean =
        db.rpc("can_sign_in", params("p_email" to email)).decodeAs<Boolean>()

    /**
     * Phone defaults to null and is still sent as p_phone.
     */
    suspend fun createOffice(name: String, owner: String, governorate: String,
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
        val r = Supa.functions.invoke("delete-account",
            body = JsonObject(mapOf("confirm" to kotlinx.serialization.json.JsonPrimitive("delete"))))
        // A failed status is raised as IllegalStateException with message "delete_failed", so
        // callers catch that instead of inspecting the response.
        if (!r.status.isSuccess()) error("delete_failed")
    }

    suspend fun inviteDetails(id: String): Invite =
        db.rpc("invite_details", params("p_membership" to id)).decodeAs<Invite>()

    suspend fun acceptInvite(id: String): String =
        db.rpc("accept_invite", params("p_membership" to id)).decodeAs<String>()

}
