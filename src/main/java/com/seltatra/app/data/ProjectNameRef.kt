/*
 * Serializable wrapper holding one name; because the field has a default, decoding still succeeds
 * when the name is missing.
 */
package com.seltatra.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProjectNameRef(val name: String = "")
