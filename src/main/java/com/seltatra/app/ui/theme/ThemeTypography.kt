package com.seltatra.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * שכבות-טיפוגרפיה של האפליקציה (גודל, משקל ומכפיל גובה-שורה).
 */
object T {
    /**
     * Line height is size times the multiplier, in sp: Display gets 30 × 1.3 = 39sp lines.
     */
    val Display = createTextStyle(30, FontWeight.ExtraBold, 1.3f)
    val Title = createTextStyle(24, FontWeight.ExtraBold, 1.35f)
    val H2 = createTextStyle(20, FontWeight.Bold, 1.4f)
    val H3 = createTextStyle(17, FontWeight.Bold, 1.4f)
    /**
     * Body also fills the M3 bodyLarge and bodyMedium slots, at 15sp with 24sp lines.
     */
    val Body = createTextStyle(15, FontWeight.Normal, 1.6f)
    val BodyB = createTextStyle(15, FontWeight.SemiBold, 1.5f)
    val Label = createTextStyle(16, FontWeight.Bold, 1.4f)    // label ~16/700
    val Small = createTextStyle(13, FontWeight.Normal, 1.55f)
    val SmallB = createTextStyle(13, FontWeight.SemiBold, 1.5f)
    val Tiny = createTextStyle(11, FontWeight.SemiBold, 1.4f)
    val Button = createTextStyle(16, FontWeight.Bold, 1.3f)
}
