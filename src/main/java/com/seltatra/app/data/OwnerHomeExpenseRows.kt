package com.seltatra.app.data

/** Pending and escalated expenses of the office, ordered by submission time ascending. */
suspend fun ownerHomeExpenseRows(office: Office): List<ExpenseRow> =
    Repo.expenses({
        eq("office_id", office.id)
        // Expenses in any other status are left out of this list.
        isIn("status", listOf("pending", "escalated"))
    }, orderBy = "submitted_at", ascending = true)
