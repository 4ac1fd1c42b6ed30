package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Preview of what deleting this account affects: the offices this account owns and the number of
 * offices it is a member of.
 */
@Serializable
data class DeletionPreview(
    val owned: List<OwnedOffice> = emptyList(),
    @SerialName("member_of") val memberOf: Int = 0,
)
