/*
 * Loads one office's grants whose status is awaiting_approval, through Repo.grants.
 */
package com.seltatra.app.data

/** ทุ่นรอบอสอนุมัติ (awaiting_approval) */
internal suspend fun awaitingApprovalGrants(officeId: String): List<GrantRow> =
    Repo.grants({
        eq("office_id", officeId)
        eq("status", "awaiting_approval")
    }, true)
