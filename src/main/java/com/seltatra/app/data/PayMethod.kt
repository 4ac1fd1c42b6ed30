/*
 * Payment methods that serialize as the lowercase strings given by SerialName.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PayMethod {
    @SerialName("cash") Cash,
    @SerialName("bank") Bank,
    @SerialName("instapay") Instapay,
    @SerialName("wallet") Wallet,
    @SerialName("check") Check;

    /**
     * Lowercases the enum name, so it equals each SerialName string; for example, Instapay gives
     * instapay.
     */
    val key: String get() = name.lowercase()
}
