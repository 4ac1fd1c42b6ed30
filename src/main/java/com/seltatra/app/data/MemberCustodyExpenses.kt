/*
 * Lists one member's custody-funded expenses with no office filter, so rows from every office are
 * included.
 */
package com.seltatra.app.data

/** รายจ่ายจากเงินทดรองของสมาชิก ไม่รวมฉบับร่าง — ล่าสุดขึ้นก่อน สูงสุด 200 แถว */
suspend fun memberCustodyExpenses(memberId: String): List<ExpenseRow> =
    Repo.expenses({
        eq("spender_id", memberId)
        eq("source", "custody")
        neq("status", "draft")
    }, "spent_on", false, 200L)
