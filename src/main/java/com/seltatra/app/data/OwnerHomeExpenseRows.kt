package com.seltatra.app.data

/** Pending and escalated expenses of the office, ordered by submission time ascending. */
suspend fun ownerHomeExpenseRows(office: Office): List<ExpenseRow> =
    Repo.expenses({ q ->
        q.eq("office_id", office.id)
        // Expenses in any other status are left out of this list.
        q.isIn("status", listOf("pending", "escalated"))
    }, orderTs = "submitted_at", asc = true)
