package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An expense entry's kind. [key] is the lowercase enum name.
 */
@Serializable
enum class ExpenseKind {
    @SerialName("wages") Wages,
    @SerialName("materials") Materials,
    @SerialName("petty") Petty;

    /**
     * Matches each SerialName only while that name stays the lowercase enum name.
     */
    val key: String get() = name.lowercase()
}
