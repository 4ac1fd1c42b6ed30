/*
 * Builds an office's custody overview by running four queries concurrently in one coroutineScope
 * and packing the results into Repo.CustodyOverview. If any query fails, the scope cancels the
 * others and rethrows.
 */
package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun loadCustodyOverview(officeId: String, myId: String): Repo.CustodyOverview = coroutineScope {
    val rowsJob = async { Repo.custodyRows(officeId) }
    val grantsJob = async { custodyOverviewGrants(officeId) }
    val returnsJob = async {
        Repo.db.from("custody_returns").select(
            Columns.raw("*, person:memberships!custody_returns_membership_id_fkey(full_name), receiver:memberships!custody_returns_received_by_fkey(full_name)")
        ) {
            filter { eq("office_id", officeId) }
            order("created_at", order = Order.DESCENDING)
            limit(8)
        }.decodeList<ReturnRow>()
    }
    val teamJob = async { Repo.custodyRecipients(officeId, myId) }
    // The awaits only fix the constructor's argument order, because all four queries are already
    // running.
    Repo.CustodyOverview(rowsJob.await(), grantsJob.await(), returnsJob.await(), teamJob.await())
}
