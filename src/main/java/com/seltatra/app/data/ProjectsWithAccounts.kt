package com.seltatra.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Projects joined with their accounts, fetched in parallel; a project without an account gets a default one. */
suspend fun projectsWithAccounts(officeId: String, status: String): List<ProjectWithAccount> =
    coroutineScope {
        val projects = async { loadProjectRowsForOffice(officeId, status) }
        val accounts = async { loadProjectAccountsForOffice(officeId) }
        // Duplicate projectId accounts collapse to one, since associateBy keeps the last value for
        // each key.
        val byProject = accounts.await().associateBy { it.projectId }
        projects.await().map { ProjectWithAccount(it, byProject[it.id] ?: ProjectAccount(it.id)) }
    }
