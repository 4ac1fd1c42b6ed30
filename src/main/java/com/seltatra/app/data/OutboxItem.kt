package com.seltatra.app.data

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * An expense queued in the outbox.
 */
@Serializable
data class OutboxItem(
    val id: String = UUID.randomUUID().toString(),
    val officeId: String,
    val editId: String? = null,
    val input: Repo.ExpenseInput,
    val draft: Boolean = false,
    val receiptFile: String? = null,
    val isPdf: Boolean = false,
    val uploadedPath: String? = null,
    val projectName: String = "",
    val workerName: String? = null,
    val createdAt: String = Instant.now().toString(),
    val error: String? = null,
)
