package com.seltatra.app.data

/** Projects of the office together with their accounts. */
suspend fun ownerHomeProjectsWithAccounts(office: Office): List<ProjectWithAccount> =
    projectsWithAccounts(office.id, "active")
