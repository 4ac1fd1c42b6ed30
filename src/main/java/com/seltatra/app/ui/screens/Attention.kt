/*
 * Pairs display text, a tone and an icon with a callback named go.
 */
package com.seltatra.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

import com.seltatra.app.ui.Tone

internal data class Attention(val text: String, val tone: Tone, val icon: ImageVector, val go: () -> Unit)
