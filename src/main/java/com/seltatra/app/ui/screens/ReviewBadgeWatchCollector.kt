/*
 * Turns each session-version emission into a fresh badge total: it asks Supabase for exact row
 * counts in the office, sums them and writes the result into ReviewBadge's shared count flow.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.Role
import com.seltatra.app.data.Supa
import io.github.jan.supabase.postgrest.query.Count
import kotlinx.coroutines.flow.FlowCollector

// Counts pending expenses (and, for owners, escalated expenses and custody
// grants awaiting approval) and publishes the total; failures are ignored.
internal class ReviewBadgeWatchCollector(
    private val role: Role?,
    private val officeId: String?
) : FlowCollector<Int> {
    /**
     * The emitted version number is not read; each emission only triggers a recount.
     */
    override suspend fun emit(value: Int) {
        // Any query failure is swallowed, so the badge keeps its previous count.
        runCatching {
            val statuses = if (role == Role.Owner) listOf("pending", "escalated") else listOf("pending")
            val expenses = Supa.db.from("expenses").select {
                count(Count.EXACT)
                filter { eq("office_id", officeId.toString()); isIn("status", statuses) }
                // limit(1) keeps the returned rows minimal, while the exact count still covers
                // every matching row.
                limit(1)
            }.countOrNull() ?: 0L
            val custody = if (role == Role.Owner) {
                Supa.db.from("custody_grants").select {
                    count(Count.EXACT)
                    filter { eq("office_id", officeId.toString()); eq("status", "awaiting_approval") }
                    limit(1)
                }.countOrNull() ?: 0L
            } else 0L
            ReviewBadge._count.value = (expenses + custody).toInt()
        }
    }
}
