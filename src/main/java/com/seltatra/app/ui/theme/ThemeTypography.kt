package com.seltatra.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * שכבות-טיפוגרפיה של האפליקציה (גודל, משקל ומכפיל גובה-שורה).
 */
object T {
    /**
     * Line height is size times the multiplier, in sp: display gets 30 × 1.3 = 39sp lines.
     */
    val display = createTextStyle(30, FontWeight.ExtraBold, 1.3f)
    val title = createTextStyle(24, FontWeight.ExtraBold, 1.35f)
    val h2 = createTextStyle(20, FontWeight.Bold, 1.4f)
    val h3 = createTextStyle(17, FontWeight.Bold, 1.4f)
    /**
     * body also fills the M3 bodyLarge and bodyMedium slots, at 15sp with 24sp lines.
     */
    val body = createTextStyle(15, FontWeight.Normal, 1.6f)
    val bodyB = createTextStyle(15, FontWeight.SemiBold, 1.5f)
    val label = createTextStyle(16, FontWeight.Bold, 1.4f)    // label ~16/700
    val small = createTextStyle(13, FontWeight.Normal, 1.55f)
    val smallB = createTextStyle(13, FontWeight.SemiBold, 1.5f)
    val tiny = createTextStyle(11, FontWeight.SemiBold, 1.4f)
    val button = createTextStyle(16, FontWeight.Bold, 1.3f)
}
