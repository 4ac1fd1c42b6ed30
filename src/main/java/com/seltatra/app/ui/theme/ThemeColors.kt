/*
 * Holds the color tokens as fixed Compose Colors in a single object. MeamarTheme maps a subset of
 * them into the Material 3 scheme, and createTextStyle colors every T style with ink. The
 * remaining tokens are not part of the scheme and are read from C directly.
 */
package com.seltatra.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * אסימוני צבע של האפליקציה.
 */
object C {
    // ---------- רקעים / משטחים ----------
    val ink = Color(0xFF042B15)
    val ink2 = Color(0xFF3A453E)
    val muted = Color(0xFF5D6862)
    val line = Color(0xFFE0E0E0)
    val lineSoft = Color(0xFFEDEDED)
    val lineStrong = Color(0xFF8E9791)
    val surface = Color(0xFFFFFFFF)
    val surface2 = Color(0xFFF2F2F2)
    val sel = Color(0xFFE6ECE8)

    // ---------- צבע מותג ----------
    val accent = Color(0xFF0E2A13)
    val accentSoft = Color(0xFFE8F4EC)

    // ---------- כפתור פעולה (Cta) ----------
    val cta = Color(0xFF34EB62)
    val lime = Color(0xFFC6FD5F)
    val limeSoft = Color(0xFFE8FDB0)

    // ---------- סמנטי ----------
    val ok = Color(0xFF17703A)
    /**
     * Each of ok, warn and bad comes as a triple of text color, Bg tint and Bar color. Only bad
     * enters the M3 scheme, as error.
     */
    val okBg = Color(0xFFE3F4E8)
    val okBar = Color(0xFF2E8B47)
    val warn = Color(0xFF8A4B00)
    val warnBg = Color(0xFFFDF1DC)
    val warnBar = Color(0xFFF0A63C)
    val bad = Color(0xFFA12A1F)
    val badBg = Color(0xFFFBE6E4)
    val badBar = Color(0xFFD24A42)

    val dark2 = Color(0xFFB9CDBF)
    val mint = Color(0xFF34E0A1)

    val field = Color(0xFFF5F6F5)
    val fieldBorder = Color(0xFF6E7B72)

    // ---------- שכבת-כהות ----------
    // Semi-transparent ARGB overlay colour.
    val scrim = Color(0x73111F17)

    val materials = Color(0xFFB6DCC2)
}
