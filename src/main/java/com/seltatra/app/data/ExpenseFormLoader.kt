package com.seltatra.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Loads the projects, workers and remaining amount for the expense form concurrently. */
suspend fun expenseFormLoader(officeId: String, staff: Boolean, memberId: String?): Repo.ExpenseForm = coroutineScope {
    val projects = async { loadProjects(officeId) }
    val workers = async { loadWorkers(officeId) }
    val remaining = async { loadRemaining(staff, memberId) }
    // All three loads start before any await, so they run concurrently; if one fails, the others
    // are cancelled and the error is rethrown.
    Repo.ExpenseForm(projects.await(), workers.await(), remaining.await())
}
