/*
 * Lists the five workflow statuses an expense entry can have, each with its own serialized name.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An expense entry's workflow status.
 */
@Serializable
enum class ExpenseStatus {
    /**
     * JSON stores these SerialName strings, so renaming a constant leaves the wire format
     * unchanged.
     */
    @SerialName("draft") Draft,
    @SerialName("pending") Pending,
    @SerialName("escalated") Escalated,
    @SerialName("accepted") Accepted,
    @SerialName("rejected") Rejected,
}
