package com.seltatra.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Loads the projects, workers and remaining amount for the expense form concurrently. */
suspend fun expenseFormLoader(officeId: String, staff: Boolean, memberId: String?): Repo.ExpenseForm = coroutineScope {
    val projects = async { Repo.formProjects(officeId) }
    val workers = async { Repo.workers(officeId) }
    val remaining = async { if (staff) null else memberId?.let { Repo.custodyOf(it) }?.remaining ?: 0.0 }
    // All three loads start before any await, so they run concurrently; if one fails, the others
    // are cancelled and the error is rethrown.
    Repo.ExpenseForm(projects.await(), workers.await(), remaining.await())
}
