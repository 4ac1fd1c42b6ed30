package com.seltatra.app.data

import kotlinx.serialization.Serializable

object Repo {
    /**
     * Defaults let rows that lack client or items still decode, as null and an empty list.
     */
    @Serializable
    private data class FormProjectRow(
        val id: String,
        val name: String,
        val client: NameRef? = null,
        val items: List<ItemRow> = emptyList(),
    )

    data class Onboarding(val members: Long, val limitsSet: Boolean, val openingSet: Boolean)

    /**
     * Treasury and onboarding may be absent, so callers must handle null.
     */
    data class OwnerHome(
        val projects: List<ProjectWithAccount>,
        val custody: List<CustodyRow>,
        val treasury: Treasury?,
        val queue: List<ExpenseRow>,
        val grants: List<GrantRow>,
        val log: List<AuditRow>,
        val onboarding: Onboarding?,
    )

}
