package com.seltatra.app.data

import kotlinx.serialization.Serializable

object Repo {
    /**
     * Property names are the serialized keys, so renaming one changes the encoded format.
     */
    @Serializable
    data class ExpenseInput(
        val projectId: String,
        val itemId: String?,
        val kind: ExpenseKind,
        val description: String,
        val amount: Double,
        val workerId: String?,
        val vendor: String?,
        val spentOn: String,
        val note: String?,
        val overage: String?
    )
}
