package com.seltatra.app.data

import kotlinx.serialization.Serializable

/** submit_expense / resubmit_expense's answer: the expense's status after routing. */
@Serializable
data class SubmitResult(val status: ExpenseStatus)
