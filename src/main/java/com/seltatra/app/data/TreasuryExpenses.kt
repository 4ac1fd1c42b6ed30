/*
 * Lists an office's 40 latest accepted direct expenses, most recent spent_on first.
 */
package com.seltatra.app.data

suspend fun treasuryExpenses(officeId: String) =
    Repo.expenses({ eq("office_id", officeId); eq("source", "direct"); eq("status", "accepted") }, orderBy = "spent_on", ascending = false, limit = 40)
