package com.seltatra.app.ui.kit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seltatra.app.data.ExpenseKind
import com.seltatra.app.data.ExpenseStatus
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.initial
import com.seltatra.app.ui.label
import com.seltatra.app.ui.money
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import com.seltatra.app.ui.tone

/** Background and foreground of a tone. */
private fun colors(tone: Tone): Pair<Color, Color> = when (tone) {
    Tone.Ok -> C.okBg to C.ok
    Tone.Warn -> C.warnBg to C.warn
    Tone.Bad -> C.badBg to C.bad
    Tone.Acc -> C.accentSoft to C.ink
    Tone.N -> C.surface2 to C.ink2
}

@Composable
fun Ic(icon: ImageVector, size: Dp, tint: Color) {
    Icon(icon, null, Modifier.size(size), tint = tint)
}

/** A rounded square holding an icon. */
@Composable
fun Tile(graphic: ImageVector, background: Color = C.surface2, foreground: Color = C.ink, size: Dp = 40.dp) {
    Box(Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(background), contentAlignment = Alignment.Center) {
        Ic(graphic, size / 2, foreground)
    }
}

/** [padding] is the inner top and bottom space; 0 suits lists of rows split by dividers. */
@Composable
fun Card(
    padding: Dp = 16.dp,
    background: Color = C.surface,
    border: BorderStroke? = BorderStroke(1.dp, C.line),
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(background)
            .then(if (border != null) Modifier.border(border, shape) else Modifier)
            .padding(horizontal = 16.dp, vertical = padding),
        verticalArrangement = Arrangement.spacedBy(if (padding == 0.dp) 0.dp else 10.dp),
        content = content,
    )
}

@Composable
fun HeroCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(C.lime).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A tinted message box, with optional content (e.g. links) under the text. */
@Composable
fun Note(text: String, tone: Tone, content: (@Composable ColumnScope.() -> Unit)? = null) {
    val (bg, fg) = colors(tone)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(text, style = T.small.copy(fontSize = 14.sp), color = fg)
        content?.invoke(this)
    }
}

@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(32.dp), color = C.accent, strokeWidth = 3.dp)
    }
}

@Composable
fun ErrorState(text: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Ic(Tb.alertTriangle, 32.dp, C.muted)
        Text(text, color = C.ink2, style = T.body, textAlign = TextAlign.Center)
        Button("حاول مرة أخرى", onRetry, variant = Btn.Outline)
    }
}

@Composable
fun Empty(text: String, card: Boolean = false) {
    val body: @Composable () -> Unit = {
        Text(text, Modifier.fillMaxWidth().padding(vertical = 24.dp), color = C.muted, style = T.body, textAlign = TextAlign.Center)
    }
    if (card) Card { body() } else body()
}

/** A horizontal bar split in coloured parts of [total]; what is left stays as the track. */
@Composable
fun StackBar(segments: List<Pair<Double, Color>>, total: Double) {
    Row(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)).background(C.lineSoft)) {
        segments.filter { it.first > 0 }.forEach { (v, c) -> Box(Modifier.weight(v.toFloat()).fillMaxHeight().background(c)) }
        val rest = total - segments.sumOf { it.first.coerceAtLeast(0.0) }
        if (rest > 0) Spacer(Modifier.weight(rest.toFloat()))
    }
}

@Composable
fun Divider() {
    HorizontalDivider(thickness = 1.dp, color = C.lineSoft)
}

/** Placeholder for the mascot illustration. */
@Composable
fun Mascot(size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(C.lime))
}

/** A list line: lead, title and sub, trailing column; a divider under it unless [divider] is false. */
@Composable
fun ListRow(
    title: String,
    sub: String?,
    lead: @Composable () -> Unit,
    trail: @Composable ColumnScope.() -> Unit,
    sub2: @Composable ColumnScope.() -> Unit = {},
    onClick: (() -> Unit)? = null,
    divider: Boolean = true,
) {
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            lead()
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = T.bodyB, maxLines = 2, overflow = TextOverflow.Ellipsis)
                sub?.takeIf { it.isNotEmpty() }?.let { Text(it, style = T.small, color = C.muted, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                sub2()
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp), content = trail)
        }
        if (divider) Divider()
    }
}

fun kindIcon(kind: ExpenseKind): ImageVector = when (kind) {
    ExpenseKind.Wages -> Tb.hammer
    ExpenseKind.Materials -> Tb.`package`
    ExpenseKind.Petty -> Tb.coffee
}

@Composable
fun KindTile(kind: ExpenseKind) {
    Tile(kindIcon(kind), when (kind) { ExpenseKind.Materials -> C.materials; ExpenseKind.Wages -> C.limeSoft; ExpenseKind.Petty -> C.surface2 }, C.ink)
}

@Composable
fun Money(amount: Double) {
    Text("${money(amount)} ج.م", style = T.bodyB, maxLines = 1)
}

@Composable
fun Pill(text: String, tone: Tone, icon: ImageVector? = null) {
    val (bg, fg) = colors(tone)
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Ic(it, 12.dp, fg) }
        Text(text, style = T.tiny, color = fg, maxLines = 1)
    }
}

@Composable
fun StatusPill(status: ExpenseStatus, auto: Boolean = false) {
    Pill(if (auto && status == ExpenseStatus.Accepted) "قُبل تلقائيًا" else status.label, status.tone)
}

/** Wraps [s] in a left-to-right isolate, so e-mails, codes and numbers keep their order in Arabic text. */
fun ltr(s: String): String = "\u2066$s\u2069"

@JvmName("ltrExt")
fun String.ltr(): String = ltr(this)

@Composable
fun Avatar(name: String?, dark: Boolean, size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(if (dark) C.ink else C.lime), contentAlignment = Alignment.Center) {
        Text(initial(name), color = if (dark) Color.White else C.ink, style = T.bodyB.copy(fontSize = (size.value * 0.4f).sp))
    }
}

/** A white rounded surface with a soft shadow (the floating bottom bar). */
@Composable
fun ShadowSurface(modifier: Modifier, radius: Dp = 32.dp, content: @Composable () -> Unit) {
    Surface(modifier, shape = RoundedCornerShape(radius), color = C.surface, shadowElevation = 8.dp, content = content)
}

@Composable
fun CountBadge(count: Int, modifier: Modifier = Modifier) {
    Box(
        modifier.defaultMinSize(18.dp, 18.dp).clip(RoundedCornerShape(50)).background(C.badBar).padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("$count", color = Color.White, style = T.tiny.copy(fontSize = 10.sp, lineHeight = 12.sp))
    }
}
