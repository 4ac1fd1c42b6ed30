/*
 * Builds one member's statement by running four lookups concurrently and combining their results
 * into a single Repo.Statement.
 */
package com.seltatra.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun statement(memberId: String): Repo.Statement = coroutineScope {
    val pos = async { statementPos(memberId) }
    val grants = async { statementGrants(memberId) }
    val returns = async { statementReturns(memberId) }
    val exp = async { memberCustodyExpenses(memberId) }
    // If any lookup fails, the scope cancels the others and the whole call throws.
    Repo.Statement(pos.await(), grants.await(), returns.await(), exp.await())
}
