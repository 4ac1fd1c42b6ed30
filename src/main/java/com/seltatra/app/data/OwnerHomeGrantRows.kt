package com.seltatra.app.data

/** Grants of the office that await approval or confirmation, or are disputed. */
suspend fun ownerHomeGrantRows(office: Office): List<GrantRow> =
    Repo.grants({
        eq("office_id", office.id)
        // Grants in any other status are excluded, and no sort order is requested.
        isIn("status", listOf("awaiting_approval", "disputed", "awaiting_confirm"))
    })
