/*
 * Serializable preview of an office mapped to snake_case JSON keys; only the office name is
 * required.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Owner name and governorate fall back to null when their keys are missing.
 */
@Serializable
data class JoinPreview(
    @SerialName("office_name") val officeName: String,
    @SerialName("owner_name") val ownerName: String? = null,
    val governorate: String? = null,
)
