/*
 * Builds the accountant's home data for one office by starting four repository queries as child
 * coroutines of the caller's scope, awaiting all of them, then splitting the expense results by
 * status.
 */
package com.seltatra.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads custody rows, treasury, open expenses and open grants of an office concurrently.
internal suspend fun CoroutineScope.accountantHomeLoader(office: Office): Repo.AccountantHome {
    val custody = async { Repo.custodyRows(officeId = office.id) }
    val treasury = async { Repo.treasury(officeId = office.id) }
    val expenses = async {
        Repo.expenses(
            block = { eq(column = "office_id", value = office.id)
                      isIn(column = "status", values = listOf("pending", "escalated")) },
            ascending = false, orderBy = "submitted_at")
    }
    val grants = async {
        Repo.grants(
            block = { eq(column = "office_id", value = office.id)
                      isIn(column = "status", values = listOf("awaiting_confirm", "awaiting_approval", "disputed")) },
            ascending = false)
    }
    // await rethrows the exception of a failed query, so no partial home is returned.
    val all = expenses.await()
    val custodyRows = custody.await()
    val treasuryRows = treasury.await()
    val grantRows = grants.await()
    // Both filters keep the descending submitted_at order, because filter preserves the order of
    // the list.
    val pending = all.filter { it.status == ExpenseStatus.Pending }
    val escalated = all.filter { it.status == ExpenseStatus.Escalated }
    return Repo.AccountantHome(custodyRows, treasuryRows, pending, escalated, grantRows)
}
