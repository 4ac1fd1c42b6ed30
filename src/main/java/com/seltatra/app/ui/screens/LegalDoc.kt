package com.seltatra.app.ui.screens

import kotlinx.serialization.Serializable

/**
 * A legal document: a slug, a title, the date it was last updated and its
 * structured sections.
 */
@Serializable
internal data class LegalDoc(
    val slug: String,
    val title: String,
    val updated: String,
    val sections: List<LegalSection>,
)
