/*
 * Loads one membership's custody returns, newest first, and decodes them into ReturnRow values.
 */
package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

suspend fun statementReturns(memberId: String): List<ReturnRow> {
    // The embed reaches memberships through the named custody_returns_received_by_fkey constraint,
    // so only the receiver's full_name is joined.
    val r = Repo.db.from("custody_returns")
        .select(Columns.raw("*, receiver:memberships!custody_returns_received_by_fkey(full_name)")) {
            filter { eq("membership_id", memberId) }
            order("created_at", Order.DESCENDING)
        }
    return r.decodeList()
}
