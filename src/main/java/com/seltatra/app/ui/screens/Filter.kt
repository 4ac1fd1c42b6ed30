package com.seltatra.app.ui.screens

/**
 * Each label holds the option's Arabic text; declaration order sets the ordinal.
 */
private enum class Filter(val label: String) {
    All("الكل"), NoReceipt("بلا إيصال"), Wages("أجور"), Materials("مواد"), Petty("نثريات")
}
