package com.seltatra.app.data

// Project accounts belonging to one office.
suspend fun loadProjectAccountsForOffice(officeId: String): List<ProjectAccount> =
    Repo.db.from("project_accounts").select {
        // An office with no accounts yields an empty list, not null.
        filter { eq("office_id", officeId) }
    }.decodeList<ProjectAccount>()
