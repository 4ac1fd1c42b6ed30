/*
 * Decodes a lone full_name field, falling back to the default when that key is missing.
 */
package com.seltatra.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NameRef(@SerialName("full_name") val fullName: String = "")
