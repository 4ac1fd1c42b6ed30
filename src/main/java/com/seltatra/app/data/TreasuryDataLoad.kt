/*
 * Runs five office-scoped fetches concurrently and bundles their results, in order, into one
 * Repo.TreasuryData.
 */
package com.seltatra.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun treasuryData(officeId: String): Repo.TreasuryData = coroutineScope {
    val t = async { treasuryFetch(officeId) }
    val p = async { paymentsFetch(officeId) }
    val g = async { treasuryGrants(officeId) }
    val ret = async { returnsFetch(officeId) }
    val d = async { treasuryExpenses(officeId) }
    // If any fetch fails, coroutineScope cancels the others and this call throws.
    Repo.TreasuryData(t.await(), p.await(), g.await(), ret.await(), d.await())
}
