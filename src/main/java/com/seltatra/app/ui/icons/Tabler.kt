/*
 * Builds 24dp vector icons from SVG path strings, with a 24-unit viewport so one path unit maps to
 * one dp.
 */
package com.seltatra.app.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** ImageVector from SVG path strings, filled and stroked in black. */
fun icon(name: String, vararg paths: String): ImageVector = ImageVector.Builder(
  name, 24.dp, 24.dp, 24f, 24f,
).apply {
  // Each string becomes its own path, painted black in both fill and round-capped 1.9-unit stroke;
  // no strings yields an empty icon.
  for (d in paths) {
    addPath(
      PathParser().parsePathString(d).toNodes(), fill = SolidColor(Color.Black),
      stroke = SolidColor(Color.Black), strokeLineWidth = 1.9f,
      strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
    )
  }
}.build()
