package com.seltatra.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; amount and dir are stored as separate fields.
 */
private data class Move(
    val at: String,
    val dateOnly: Boolean,
    val title: String,
    val sub: String,
    val amount: Double,
    val dir: Int,
    val icon: ImageVector,
)
