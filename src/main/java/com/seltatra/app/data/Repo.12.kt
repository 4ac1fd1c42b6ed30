package com.seltatra.app.data

import kotlinx.serialization.Serializable

object Repo {
    /**
     * pos may be null when there is no custody row.
     */
    @Serializable data class EngineerHome(val pos: CustodyRow?, val grants: List<GrantRow>,
        val expenses: List<ExpenseRow>, val projects: List<EngProject>)
    /**
     * remaining is nullable, so readers must handle its absence.
     */
    @Serializable data class ExpenseForm(val projects: List<FormProject>, val workers: List<Worker>,
        val remaining: Double?)
}
