/*
 * Describes one payment record that kotlinx.serialization maps from JSON, reading the paid_on and
 * created_at keys.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required: any other missing key decodes to its default value.
 */
@Serializable
data class PaymentRow(
    val id: String,
    val amount: Double = 0.0,
    val method: PayMethod = PayMethod.Cash,
    @SerialName("paid_on") val paidOn: String = "",
    val note: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val recorder: NameRef? = null,
    val project: ProjectNameRef? = null,
)
