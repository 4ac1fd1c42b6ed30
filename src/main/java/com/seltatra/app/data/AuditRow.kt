package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A missing details field decodes as an empty object, and a missing actor decodes as null.
 */
@Serializable
data class AuditRow(
    val id: Long,
    val action: String,
    val details: JsonObject = JsonObject(emptyMap()),
    @SerialName("created_at") val createdAt: String,
    val actor: NameRoleRef? = null,
)
