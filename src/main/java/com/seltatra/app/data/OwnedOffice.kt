/*
 * Serializable office record; member and project counts default to zero when absent from input.
 */
package com.seltatra.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OwnedOffice(
    val id: String,
    val name: String,
    val members: Int = 0,
    val projects: Int = 0,
)
