/*
 * Queries Repo.expenses for one office's rows in escalated status, passing forwarded_at.
 */
package com.seltatra.app.data

/** รายการที่มาถึงมือบอสแล้ว (สถานะ escalated) */
internal suspend fun escalatedExpenses(officeId: String): List<ExpenseRow> =
    Repo.expenses({
        eq("office_id", officeId)
        eq("status", "escalated")
    }, "forwarded_at", true)
