package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An expense record; the nullable refs are filled only when the server embeds the relation.
 */
@Serializable
data class ExpenseRow(
    val id: String,
    @SerialName("office_id") val officeId: String = "",
    @SerialName("project_id") val projectId: String = "",
    @SerialName("item_id") val itemId: String? = null,
    val kind: ExpenseKind = ExpenseKind.Materials,
    // Where the money came from; "custody" unless stated otherwise.
    val source: String = "custody",
    @SerialName("spender_id") val spenderId: String = "",
    @SerialName("worker_id") val workerId: String? = null,
    val vendor: String? = null,
    val description: String = "",
    val amount: Double = 0.0,
    @SerialName("spent_on") val spentOn: String = "",
    @SerialName("receipt_path") val receiptPath: String? = null,
    val note: String? = null,
    @SerialName("overage_mode") val overageMode: String? = null,
    val status: ExpenseStatus = ExpenseStatus.Pending,
    @SerialName("auto_accepted") val autoAccepted: Boolean = false,
    @SerialName("submitted_at") val submittedAt: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("forward_note") val forwardNote: String? = null,
    @SerialName("forwarded_at") val forwardedAt: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("reject_reason") val rejectReason: String? = null,
    @SerialName("reject_note") val rejectNote: String? = null,
    val project: ProjectNameRef? = null,
    val item: ProjectNameRef? = null,
    val worker: WorkerRef? = null,
    val spender: NameRoleRef? = null,
    val forwarder: NameRef? = null,
    val reviewer: NameRef? = null,
) {
    /** Whether the expense was paid directly (source = "direct"). */
    val isDirect get() = source == "direct"
}
