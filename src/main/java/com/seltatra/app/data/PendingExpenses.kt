/*
 * Queries Repo.expenses for one office's rows in pending status, passing submitted_at.
 */
package com.seltatra.app.data

/** รายการที่รอรับรองอยู่ที่คุณ (สถานะ pending) */
internal suspend fun pendingExpenses(officeId: String): List<ExpenseRow> =
    Repo.expenses({
        eq("office_id", officeId)
        eq("status", "pending")
    }, "submitted_at", true)
