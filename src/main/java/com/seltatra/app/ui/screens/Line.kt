/*
 * Holds one immutable list row for the screens, where the grant and expense fields stay null
 * unless set.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.CustodyStatus
import com.seltatra.app.data.ExpenseKind
import com.seltatra.app.data.ExpenseRow

/**
 * Two rows with equal fields compare equal, and copy changes single fields.
 */
internal data class Line(
    val date: String,
    val kind: String,
    val ekind: ExpenseKind?,
    val title: String, val sub: String,
    val amount: Double, val sign: Int,
    val grantStatus: CustodyStatus? = null,
    val expense: ExpenseRow? = null,
    val grantId: String? = null,
    val expenseId: String? = null,
    val awaitingConfirm: Boolean = false,
)
