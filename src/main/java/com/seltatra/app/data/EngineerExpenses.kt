/*
 * Loads expense rows whose spender_id equals this membership's id.
 */
package com.seltatra.app.data

internal suspend fun engineerExpenses(me: Membership): List<ExpenseRow> =
    Repo.expenses({ eq("spender_id", me.membershipId) }, "created_at", false, 20L)
