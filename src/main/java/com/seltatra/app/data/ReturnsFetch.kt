/*
 * Loads an office's latest forty custody returns, each with the member's full name, as ReturnRow
 * objects.
 */
package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

/**
 * The embed names one foreign key, which picks the membership join that supplies the person alias.
 */
internal suspend fun returnsFetch(officeId: String) =
    Repo.db.from("custody_returns").select(Columns.raw("id, amount, method, created_at, person:memberships!custody_returns_membership_id_fkey(full_name)")) {
        filter { eq("office_id", officeId) }
        order("created_at", order = Order.DESCENDING); limit(40)
    }.decodeList<ReturnRow>()
