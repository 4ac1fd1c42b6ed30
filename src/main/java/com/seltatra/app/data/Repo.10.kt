package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Repo {


    // Accountant "home" snapshot.
    data class AccountantHome(
        val custody: List<CustodyRow>,
        val treasury: Treasury?,
        val queue: List<ExpenseRow>,
        val forwarded: List<ExpenseRow>,
        val grants: List<GrantRow>,
    )

    // Custody balances, grant ledger, returns and the team members involved.
    data class CustodyOverview(
        val rows: List<CustodyRow>,
        val grants: List<GrantRow>,
        val returns: List<ReturnRow>,
        val team: List<MemberRef>,
    )

    /**
     * JSON keys start_date and expected_end map to the camelCase fields; id and name are required,
     * while an absent address, date or items decodes to null or an empty list.
     */
    @Serializable data class ClientProjectView(
        val id: String, val name: String,
        val address: String? = null,
        @SerialName("start_date") val startDate: String? = null,
        @SerialName("expected_end") val expectedEnd: String? = null,
        val items: List<ItemRow> = emptyList(),
    )

}
