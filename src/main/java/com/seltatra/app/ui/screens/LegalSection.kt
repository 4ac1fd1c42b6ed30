/*
 * A serializable legal-document section: one heading over an ordered list of blocks.
 */
package com.seltatra.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class LegalSection(
    val heading: String,
    val blocks: List<LegalBlock>,
)
