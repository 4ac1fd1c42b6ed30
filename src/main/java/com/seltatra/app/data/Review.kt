/*
 * Gathers an office's review queue of pending and escalated expenses, awaiting grants and custody
 * rows.
 */
package com.seltatra.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** ดึงทุกอย่างที่รอคิวอนุมัติ — ยิงพร้อมกัน ไม่รอกัน */
suspend fun review(officeId: String): Repo.ReviewData = coroutineScope {
    val pending = async { pendingExpenses(officeId) }
    val escalated = async { escalatedExpenses(officeId) }
    val grants = async { awaitingApprovalGrants(officeId) }
    val custody = async { officeCustodyRows(officeId) }
    // The order of awaits fixes the constructor argument positions; if any fetch fails,
    // coroutineScope cancels the others and rethrows.
    Repo.ReviewData(pending.await(), escalated.await(), grants.await(), custody.await())
}
