package com.seltatra.app.data

import kotlinx.serialization.Serializable

/**
 * The minimal project snapshot a form needs (name, optional client, items).
 */
@Serializable
data class FormProject(
    val id: String,
    val name: String,
    val client: String?,
    val items: List<ItemRow>,
)
