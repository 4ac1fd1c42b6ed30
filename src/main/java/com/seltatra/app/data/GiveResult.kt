package com.seltatra.app.data

import kotlinx.serialization.Serializable

/** give_custody's answer: the new grant's status (awaiting_approval above the office limit). */
@Serializable
data class GiveResult(val status: CustodyStatus)
