package com.seltatra.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * אסימוני צבע של האפליקציה.
 */
object C {
    // ---------- רקעים / משטחים ----------
    val Ink = Color(0xFF042B15)
    val Ink2 = Color(0xFF3A453E)
    val Muted = Color(0xFF5D6862)
    /**
     * Line is the M3 outlineVariant and LineStrong the outline, so changing either restyles
     * default dividers and borders.
     */
    val Line = Color(0xFFE0E0E0)
    val LineSoft = Color(0xFFEDEDED)
    val LineStrong = Color(0xFF8E9791)
    val Surface = Color(0xFFFFFFFF)
    val Surface2 = Color(0xFFF2F2F2)
    val Sel = Color(0xFFE6ECE8)

    // ---------- צבע מותג ----------
    val Accent = Color(0xFF0E2A13)
    val AccentSoft = Color(0xFFE8F4EC)

    // ---------- כפתור פעולה (Cta) ----------
    val Cta = Color(0xFF34EB62)
    val Lime = Color(0xFFC6FD5F)
    val LimeSoft = Color(0xFFE8FDB0)

    // ---------- סמנטי ----------
    val Ok = Color(0xFF17703A)
    val OkBg = Color(0xFFE3F4E8)
    val OkBar = Color(0xFF2E8B47)
    val Warn = Color(0xFF8A4B00)
    val WarnBg = Color(0xFFFDF1DC)
    val WarnBar = Color(0xFFF0A63C)
    val Bad = Color(0xFFA12A1F)
    val BadBg = Color(0xFFFBE6E4)
    val BadBar = Color(0xFFD24A42)

    val Dark2 = Color(0xFFB9CDBF)
    val Mint = Color(0xFF34E0A1)

    val Field = Color(0xFFF5F6F5)
    val FieldBorder = Color(0xFF6E7B72)

    // ---------- שכבת-כהות ----------
    // Semi-transparent ARGB overlay colour.
    val Scrim = Color(0x73111F17)

    val Materials = Color(0xFFB6DCC2)
}
