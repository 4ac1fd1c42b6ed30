/*
 * Serializable content block with an optional paragraph and optional string list, both null by
 * default.
 */
package com.seltatra.app.ui.screens

import kotlinx.serialization.Serializable

@Serializable internal data class LegalBlock(val p: String? = null, val ul: List<String>? = null)
