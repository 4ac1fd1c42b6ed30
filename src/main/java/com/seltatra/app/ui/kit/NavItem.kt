/*
 * Describes one navigation entry: its route, label, icon and a badge count that defaults to zero.
 */
package com.seltatra.app.ui.kit

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(val route: String, val label: String, val icon: ImageVector, val badge: Int = 0)
