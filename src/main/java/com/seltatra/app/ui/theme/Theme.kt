/*
 * Builds the app's Material 3 theme from a light color scheme mapped from the C tokens and a
 * forced right-to-left direction around the content. Its Typography keeps M3 default metrics for
 * the display, headline and title slots, with the Alexandria family swapped in, while the body and
 * label slots take T styles. T builds each of its styles through createTextStyle, so every one
 * carries Alexandria and C.ink.
 */
package com.seltatra.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.seltatra.app.R

/**
 * Only five weights are backed by bundled resources, so a style that asks for any other weight is
 * matched against these five.
 */
val Alexandria = FontFamily(
    Font(R.font.alexandria_regular, FontWeight.Normal),
    Font(R.font.alexandria_medium, FontWeight.Medium),
    Font(R.font.alexandria_semibold, FontWeight.SemiBold),
    Font(R.font.alexandria_bold, FontWeight.Bold),
    Font(R.font.alexandria_extrabold, FontWeight.ExtraBold),
)

/**
 * Line height is size times lh in sp, so 16 with 1.3 gives 20.8sp. The color is always C.ink, so
 * text on dark fills needs its color set explicitly.
 */
internal fun createTextStyle(size: Int, w: FontWeight, lh: Float = 1.5f): TextStyle =
    TextStyle(
        fontFamily = com.seltatra.app.ui.theme.Alexandria,
        fontSize = size.sp,
        fontWeight = w,
        lineHeight = (size * lh).sp,
        color = C.ink,
    )

/**
 * ערכת הנושא של האפליקציה: צבעי M3 מתוך [C], טיפוגרפיה ב-Alexandria וכיוון RTL.
 */
@Composable
fun MeamarTheme(content: @Composable () -> Unit) {
    // Every container level except Highest reuses surface, so cards and sheets stay white instead
    // of tinted. Secondary content is drawn in ink, not white.
    val scheme: ColorScheme = lightColorScheme(
        primary = C.accent,
        onPrimary = androidx.compose.ui.graphics.Color.White,
        secondary = C.cta,
        onSecondary = C.ink,
        background = C.surface,
        onBackground = C.ink,
        surface = C.surface,
        onSurface = C.ink,
        surfaceVariant = C.surface2,
        onSurfaceVariant = C.ink2,
        error = C.bad,
        outline = C.lineStrong,
        outlineVariant = C.line,
        surfaceContainerLow = C.surface,
        surfaceContainer = C.surface,
        surfaceContainerHigh = C.surface,
        surfaceContainerHighest = C.surface2,
    )
    // Only the family changes on the M3 defaults. The body and label slots are replaced whole by T
    // styles, which bring their own size, line height and ink color.
    val base = Typography()
    // פונט ראשי = Alexandria — על כל סגנונות M3.
    val alexandriaTypography = Typography(
        displayLarge = base.displayLarge.copy(fontFamily = Alexandria),
        displayMedium = base.displayMedium.copy(fontFamily = Alexandria),
        displaySmall = base.displaySmall.copy(fontFamily = Alexandria),
        headlineLarge = base.headlineLarge.copy(fontFamily = Alexandria),
        headlineMedium = base.headlineMedium.copy(fontFamily = Alexandria),
        headlineSmall = base.headlineSmall.copy(fontFamily = Alexandria),
        titleLarge = base.titleLarge.copy(fontFamily = Alexandria),
        titleMedium = base.titleMedium.copy(fontFamily = Alexandria),
        titleSmall = base.titleSmall.copy(fontFamily = Alexandria),
        bodyLarge = T.body,
        bodyMedium = T.body,
        bodySmall = T.small,
        labelLarge = T.bodyB,
        labelMedium = T.smallB,
        labelSmall = T.tiny,
    )
    MaterialTheme(colorScheme = scheme, typography = alexandriaTypography) {
        // Forces a right-to-left layout for the whole content, regardless of the system locale.
        androidx.compose.runtime.CompositionLocalProvider(
            androidx.compose.ui.platform.LocalLayoutDirection provides
                androidx.compose.ui.unit.LayoutDirection.Rtl,
        ) { content() }
    }
}
