/*
 * Pairs a project with its account and derives started and low-balance flags from them.
 */
package com.seltatra.app.data

/** A project together with its account. */
data class ProjectWithAccount(val project: ProjectRow, val account: ProjectAccount) {
    /**
     * Started once either the payments or approved count is above zero.
     */
    val started: Boolean get() = account.payments > 0 || account.approved > 0
    /**
     * Needs a set threshold and a started project; balance must fall strictly below it, so 49 < 50
     * is low but 50 is not.
     */
    val lowBalance: Boolean
        get() = project.lowBalanceAlert != null && started &&
                account.clientBalance < project.lowBalanceAlert
}
