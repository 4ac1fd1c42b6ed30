package com.seltatra.app.data

import kotlinx.serialization.Serializable

object Repo {

    /**
     * The only serializable type here; a payload lacking client still decodes, with client left
     * null.
     */
    @Serializable
    data class ProjectChoice(val id: String, val name: String, val client: NameRef? = null)

    data class ProjectDetail(
        val project: ProjectRow,
        val members: List<ProjectMember>,
        val items: List<ItemRow>,
        val account: ProjectAccount?,
        val totals: List<ItemTotal>,
    )

    data class ReviewData(
        val pending: List<ExpenseRow>,
        val escalated: List<ExpenseRow>,
        val grants: List<GrantRow>,
        val custody: List<CustodyRow>,
    )

    /**
     * pos may be null while grants, returns and expenses still hold rows.
     */
    data class Statement(
        val pos: CustodyRow?,
        val grants: List<GrantRow>,
        val returns: List<ReturnRow>,
        val expenses: List<ExpenseRow>,
    )

    data class TreasuryData(
        val treasury: Treasury?,
        val payments: List<PaymentRow>,
        val grants: List<GrantRow>,
        val returns: List<ReturnRow>,
        val direct: List<ExpenseRow>,
    )
}
