/*
 * Shows an office's treasury: the balance with this month's income and outgo, a card breaking the
 * balance into its sources, and every money movement in one list with the newest first.
 * treasuryData is loaded once per office id and reloaded on pull-to-refresh. Payments, custody
 * grants, custody returns and direct expenses are mapped into one private Move shape, with a
 * direction of +1 for money in and -1 for money out. They are then merged, sorted by their at
 * strings in descending order, and rendered as rows whose signed amount is direction times amount.
 */
package com.seltatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.seltatra.app.data.CustodyStatus
import com.seltatra.app.data.Treasury
import com.seltatra.app.data.treasuryData
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.clock
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.label
import com.seltatra.app.ui.money
import com.seltatra.app.ui.moneyMinus
import com.seltatra.app.ui.shortDate
import com.seltatra.app.ui.signed
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.Empty
import com.seltatra.app.ui.kit.HeroCard
import com.seltatra.app.ui.kit.ListRow
import com.seltatra.app.ui.kit.Loaded
import com.seltatra.app.ui.kit.Page
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.kit.TopHeader
import com.seltatra.app.ui.kit.kindIcon
import com.seltatra.app.ui.kit.rememberLoader
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlin.comparisons.compareValues

/**
 * Private to this file; amount and dir are stored as separate fields.
 */
private data class Move(
    val at: String,
    val dateOnly: Boolean,
    val title: String,
    val sub: String,
    val amount: Double,
    val dir: Int,
    val icon: ImageVector,
)

/**
 * Orders moves by plain string comparison of at, not by parsed time, so the order is right only as
 * far as the at strings sort lexically. A date-only value that is a prefix of a same-day timestamp
 * is the shorter string and sorts after it here.
 */
private class MoveAtDescendingComparator : Comparator<Move> {
    /**
     * Swapped arguments give descending order, so larger at values sort first.
     */
    override fun compare(o1: Move, o2: Move) =
        compareValues(o2.at, o1.at)
}

/** الخزينة: الرصيد، دخل الشهر وخرجه، وكل حركات المال في قائمة واحدة، الأحدث أولًا. */
@Composable
fun TreasuryScreen(ctx: Ctx) {
    // Keyed on the office id, so switching offices creates a fresh load.
    val loader = rememberLoader(ctx.office.id) { treasuryData(ctx.office.id) }
    Page(refreshing = loader.refreshing, onRefresh = { loader.load(pull = true) }) {
        TopHeader("الخزينة", sub = ctx.office.name, avatar = ctx.me.fullName, onAvatar = { ctx.go("account") })
        Loaded(loader) { d ->
            val t = d.treasury ?: Treasury()
            HeroCard {
                Text("رصيد الخزينة", style = T.small)
                Text("${moneyMinus(t.balance)} ج.م", style = T.display)
                Text("هذا الشهر: دخل ${money(t.monthIn)} · خرج ${money(t.monthOut)}", style = T.small)
            }
            Card {
                // Outflows are negated before display, so signed prints them with a minus sign.
                // For example, custodyOut 500 shows as -500 while clientPayments 500 shows as +500
                // (assuming signed marks the sign both ways).
                listOf(
                    "الرصيد الافتتاحي" to t.openingBalance,
                    "دفعات العملاء" to t.clientPayments,
                    "عُهد مصروفة" to -t.custodyOut,
                    "عُهد مردودة" to t.custodyBack,
                    "مصروفات مباشرة" to -t.directExpenses,
                ).forEach { (k, v) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(k, color = C.muted, style = T.small)
                        Text("${signed(v)} ج.م", style = T.bodyB)
                    }
                }
            }
            // Payments and direct expenses carry a date only; grants and returns a full time.
            val moves = (
                d.payments.map { Move(it.paidOn, true, "دفعة عميل", listOfNotNull(it.project?.name, it.method.label).joinToString(" · "), it.amount, 1, Tb.cash) } +
                    d.grants.map {
                        // The status label is added only for a grant that is not yet confirmed, so
                        // confirmed grants show only the payment method.
                        val status = it.status.takeIf { s -> s != CustodyStatus.Confirmed }?.label
                        Move(it.createdAt, false, "عهدة لـ ${it.member?.fullName.orEmpty()}", listOfNotNull(it.method.label, status).joinToString(" · "), it.amount, -1, Tb.wallet)
                    } +
                    d.returns.map { Move(it.createdAt, false, "رد عهدة من ${it.person?.fullName.orEmpty()}", it.method.label, it.amount, 1, Tb.arrowBackUp) } +
                    d.direct.map { Move(it.spentOn, true, expenseTitle(it), it.project?.name.orEmpty(), it.amount, -1, kindIcon(it.kind)) }
                ).sortedWith(MoveAtDescendingComparator())
            Text("حركة الخزينة", style = T.h3)
            if (moves.isEmpty()) Empty("لا حركات في الخزينة بعد.", card = true)
            else Card(padding = 0.dp) {
                moves.forEachIndexed { i, m ->
                    val date = if (m.dateOnly) shortDate(m.at) else "${shortDate(m.at)} ${clock(m.at)}"
                    ListRow(
                        title = m.title,
                        sub = listOf(m.sub, date).filter { it.isNotEmpty() }.joinToString(" · "),
                        lead = { Tile(m.icon) },
                        trail = { Text(signed(m.dir * m.amount), color = if (m.dir > 0) C.ok else C.ink, style = T.bodyB) },
                        divider = i < moves.lastIndex,
                    )
                }
            }
        }
    }
}
