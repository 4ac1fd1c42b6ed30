package com.seltatra.app.data

import io.github.jan.supabase.postgrest.postgrest

object Repo {
    /**
     * A getter, so `client.postgrest` is read on each use rather than once when this object is
     * first initialised.
     */
    private val db get() = client.postgrest

    // --- Acceso: custodia y roles --------------------

    /** Memberships no invitadas de la oficina con su métrica de custodia. */
    suspend fun custodyRows(officeId: String): List<CustodyRow> =
        db.from("member_custody").select { filter {
            eq("office_id", officeId)
            // Both filters must hold, so invited memberships are left out even when the office
            // matches.
            neq("status", "invited")
        } }.decodeList()

    /** Métrica de custodia de una membership; null si no hay fila. */
    suspend fun custodyOf(memberId: String): CustodyRow? =
        db.from("member_custody").select { filter { eq("membership_id", memberId) } }
            .decodeList<CustodyRow?>().firstOrNull()

    /** Cambio de rol vía RPC. */
    suspend fun setMemberRole(id: String, role: Role) {
        // The RPC's result is not read; only a thrown error reports failure.
        db.rpc("set_member_role", params("p_membership" to id, "p_role" to role))
    }

    // --- Join codes y auto-alta -------------------------------

    suspend fun officeJoinCode(officeId: String): String =
        db.rpc("office_join_code", params("p_office" to officeId)).decodeAs()

    suspend fun regenerateJoinCode(officeId: String): String =
        db.rpc("regenerate_join_code", params("p_office" to officeId)).decodeAs()

    suspend fun joinPreview(code: String): JoinPreview =
        db.rpc("join_preview", params("p_code" to code)).decodeAs()

    /**
     * The code, name and role go in one RPC call.
     */
    suspend fun joinWithCode(code: String, name: String, role: Role): String =
        db.rpc("join_with_code", params("p_code" to code, "p_full_name" to name, "p_role" to role)).decodeAs()

    suspend fun declineInvite(id: String) {
        db.rpc("decline_invite", params("p_membership" to id))
    }

}
