package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The custody confirm/dispute state of a period (awaiting_approval → awaiting_confirm → confirmed /
 * disputed, or cancelled).
 */
@Serializable
enum class CustodyStatus {
    /**
     * Only these strings go on the wire, so constants can be renamed freely without changing
     * serialized data.
     */
    @SerialName("awaiting_approval") AwaitingApproval,
    @SerialName("awaiting_confirm") AwaitingConfirm,
    @SerialName("confirmed") Confirmed,
    @SerialName("disputed") Disputed,
    @SerialName("cancelled") Cancelled,
}
