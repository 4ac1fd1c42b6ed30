package com.seltatra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.seltatra.app.data.ItemRow
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.Divider
import com.seltatra.app.ui.kit.Empty
import com.seltatra.app.ui.kit.HeroCard
import com.seltatra.app.ui.kit.Ic
import com.seltatra.app.ui.kit.StackBar
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.shortDate
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T

internal object ComposableSingletonsHomeScreensKt {
  @JvmField
  val `noConnectionContent` : @Composable ColumnScope.() -> Unit =
      { ->
        Text(text = "لا يوجد اتصال", style = T.h3)
        Text(text = "يمكنك مواصلة عملك كالمعتاد. تُحفظ المصروفات والصور وتُرسل تلقائيًا فور اتصال الجوال بالشبكة.", color =
            C.ink2, style = T.small)
      }

  @JvmField
  val `projectsContent` : @Composable (List<Repo.ClientProjectView>) -> Unit =
      { projects: List<Repo.ClientProjectView> ->
        if (projects.isEmpty()) {
          // No early return is needed here, because forEach then draws nothing.
          Empty("لا توجد مشاريع مرتبطة بحسابك الآن.", card = true)
        }
        projects.forEach { view: Repo.ClientProjectView ->
          val list = view.items.sortedBy { it.sortOrder }
          val doneCount = list.count { it.doneAt != null }
          HeroCard {
            Text(text = view.name, style = T.h2)
            val expectedEnd = view.expectedEnd
            // listOfNotNull drops a missing address or date, so " · " appears only between parts
            // that are present; with neither, the line is empty.
            Text(text = listOfNotNull(view.address, if (expectedEnd != null) "التسليم المتوقع " +
                shortDate(expectedEnd) else null).joinToString(" · "), style = T.small)
            Text(text = "أُنجز $doneCount من ${list.size} بنود", style = T.bodyB)
            // Total is clamped to at least 1, so a project with no items draws an empty bar
            // instead of dividing by zero; 3 of 8 done fills 3/8 of the bar.
            StackBar(segments = listOf(doneCount.toDouble() to C.accent), total = Math.max(list.size,
                1).toDouble())
          }
          Card(padding = 0.dp) {
            list.forEachIndexed { index: Int, row: ItemRow ->
              if (index > 0) {
                Divider()
              }
              Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement =
                  Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A pending item gets a 2dp ring: lineStrong shows between two 2dp insets over the
                // surface fill. A done item is a solid okBar disc with a check.
                Box(modifier = Modifier.size(28.dp).clip(shape = CircleShape).background(color =
                    if (row.doneAt != null) C.okBar else C.surface).then(
                    if (row.doneAt == null) Modifier.padding(2.dp).clip(shape = CircleShape).background(color =
                    C.lineStrong).padding(2.dp).clip(shape = CircleShape).background(color =
                    C.surface) else Modifier), contentAlignment = Alignment.Center) {
                  if (row.doneAt != null) {
                    Ic(Tb.check, 16.dp, Color.White)
                  }
                }
                // The name takes the remaining width, which keeps the status text at the row's
                // end.
                Text(text = row.name, modifier = Modifier.weight(1f), style = if (row.doneAt != null)
                    T.body.copy(color = C.muted) else T.bodyB)
                Text(text = if (row.doneAt != null) "انتهى " + shortDate(row.doneAt) else "جارٍ",
                    color = C.muted, style = T.small)
              }
            }
          }
        }
      }

  @JvmField
  val `chevronContent` : @Composable ColumnScope.() -> Unit =
      { -> Ic(Tb.chevronLeft, 18.dp, C.muted) }

  @JvmField
  val `buildingTile` : @Composable () -> Unit = { Tile(Tb.building) }

  @JvmField
  val `buildingTileAlt` : @Composable () -> Unit = { Tile(Tb.building) }
}
