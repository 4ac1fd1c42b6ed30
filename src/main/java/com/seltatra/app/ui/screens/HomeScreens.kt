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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Cache
import com.seltatra.app.data.CustodyRow
import com.seltatra.app.data.CustodyStatus
import com.seltatra.app.data.ExpenseStatus
import com.seltatra.app.data.GrantRow
import com.seltatra.app.data.ItemRow
import com.seltatra.app.data.Outbox
import com.seltatra.app.data.Repo
import com.seltatra.app.data.Treasury
import com.seltatra.app.data.accountantHomeLoader
import com.seltatra.app.data.appJson
import com.seltatra.app.data.loadOwnerHome
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.ago
import com.seltatra.app.ui.contractLabel
import com.seltatra.app.ui.count
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.isNetworkError
import com.seltatra.app.ui.label
import com.seltatra.app.ui.money
import com.seltatra.app.ui.moneyMinus
import com.seltatra.app.ui.shortDate
import com.seltatra.app.ui.todayLabel
import com.seltatra.app.ui.kit.Avatar
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.Divider
import com.seltatra.app.ui.kit.Empty
import com.seltatra.app.ui.kit.HeroCard
import com.seltatra.app.ui.kit.Ic
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.ListRow
import com.seltatra.app.ui.kit.Loaded
import com.seltatra.app.ui.kit.Money
import com.seltatra.app.ui.kit.Page
import com.seltatra.app.ui.kit.Pill
import com.seltatra.app.ui.kit.StackBar
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.kit.TopHeader
import com.seltatra.app.ui.kit.rememberAction
import com.seltatra.app.ui.kit.rememberLoader
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// ── الشاشات الرئيسية حسب الدور ───────────────────────────────────────────────

/**
 * A screen's last loaded data, shown when offline: a successful fetch is kept under [key]; a
 * network failure falls back to the kept copy, and any other failure (or no copy) is rethrown.
 */
internal suspend inline fun <reified D> cached(key: String, crossinline fetch: suspend () -> D): D =
    try {
        fetch().also { Cache.put(key, appJson.encodeToString(it)) }
    } catch (e: Exception) {
        if (e is CancellationException || !e.isNetworkError()) throw e
        Cache.get(key)?.let { runCatching { appJson.decodeFromString<D>(it) }.getOrNull() } ?: throw e
    }

@Composable
fun OwnerHome(ctx: Ctx) {
    val loader = rememberLoader(ctx.office.id) { Repo.loadOwnerHome(ctx.office) }
    Page(refreshing = loader.refreshing, onRefresh = { loader.load(pull = true) }) {
        TopHeader(ctx.office.name, sub = todayLabel(), kicker = "أهلًا ${ctx.me.fullName}", avatar = ctx.me.fullName, onAvatar = { ctx.go("account") })
        Loaded(loader) { d ->
            val escalated = d.queue.count { it.status == ExpenseStatus.Escalated }
            val pending = d.queue.count { it.status == ExpenseStatus.Pending }
            val approvals = d.grants.count { it.status == CustodyStatus.AwaitingApproval }
            val attention = buildList {
                if (escalated > 0) add(Attention("${count(escalated, "مصروف", "مصروفان", "مصروفات", "مصروفًا")} بانتظار قرارك", Tone.Warn, Tb.clipboardCheck) { ctx.tab("review") })
                if (approvals > 0) add(Attention("${count(approvals, "عهدة", "عهدتان", "عُهد", "عهدة")} بانتظار موافقتك", Tone.Warn, Tb.wallet) { ctx.tab("review") })
                addAll(grantAttention(ctx, d.grants))
                d.projects.filter { it.lowBalance }.forEach { p ->
                    add(Attention("رصيد ${p.project.name} منخفض: ${moneyMinus(p.account.clientBalance)} ج.م", Tone.Bad, Tb.alertTriangle) { ctx.go("project/${p.project.id}") })
                }
                if (pending > 0) add(Attention("${count(pending, "مصروف", "مصروفان", "مصروفات", "مصروفًا")} قيد مراجعة المحاسب", Tone.N, Tb.clipboardCheck) { ctx.tab("review") })
            }
            d.onboarding?.let { o ->
                Card {
                    Text("ابدأ مكتبك", style = T.h3)
                    Text("خطوات قليلة ويصبح المكتب جاهزًا للعمل.", color = C.ink2, style = T.small)
                    listOf(
                        Triple("أضف أعضاء فريقك", o.members > 0, "team-new"),
                        Triple("حدّد حدود الصرف والعُهد", o.limitsSet, "settings"),
                        Triple("سجّل رصيد الخزينة الافتتاحي", o.openingSet, "settings"),
                        Triple("أنشئ أول مشروع", false, "project-new"),
                    ).forEach { (text, done, route) ->
                        Bullet(text, if (done) Tone.Ok else Tone.N, if (done) Tb.check else Tb.circle, if (done) null else ({ ctx.go(route) }))
                    }
                }
            }
            AttentionList(attention)
            val waiting = d.queue.filter { it.status == ExpenseStatus.Escalated }.take(5)
            if (waiting.isNotEmpty()) {
                Heading("بانتظار قرارك", "الكل") { ctx.tab("review") }
                Card(padding = 0.dp) {
                    waiting.forEachIndexed { i, e ->
                        ExpenseItem(e, onClick = { ctx.go("review/${e.id}?owner=true") }, divider = i < waiting.lastIndex)
                    }
                }
            }
            d.treasury?.let { TreasuryCard(ctx, it) }
            if (d.projects.isNotEmpty()) {
                Heading("المشاريع", "الكل") { ctx.tab("projects") }
                Card(padding = 0.dp) {
                    val shown = d.projects.take(5)
                    shown.forEachIndexed { i, p ->
                        ListRow(
                            title = p.project.name,
                            sub = p.project.client?.fullName ?: contractLabel(p.project),
                            lead = buildingTile,
                            trail = {
                                Money(p.account.clientBalance)
                                if (p.lowBalance) Pill("رصيد منخفض", Tone.Bad)
                            },
                            onClick = { ctx.go("project/${p.project.id}") },
                            divider = i < shown.lastIndex,
                        )
                    }
                }
            }
            CustodyCard(ctx, d.custody)
            if (d.log.isNotEmpty()) {
                Heading("آخر النشاط")
                Card(padding = 0.dp) {
                    d.log.forEachIndexed { i, a ->
                        ListRow(
                            title = describe(a),
                            sub = listOfNotNull(a.actor?.fullName, ago(a.createdAt)).joinToString(" · "),
                            lead = { Avatar(a.actor?.fullName, false, 36.dp) },
                            trail = {},
                            divider = i < d.log.lastIndex,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun AccountantHome(ctx: Ctx) {
    val loader = rememberLoader(ctx.office.id) { coroutineScope { accountantHomeLoader(ctx.office) } }
    Page(refreshing = loader.refreshing, onRefresh = { loader.load(pull = true) }) {
        TopHeader("أهلًا ${ctx.me.fullName}", sub = ctx.office.name, kicker = todayLabel(), avatar = ctx.me.fullName, onAvatar = { ctx.go("account") })
        Loaded(loader) { d ->
            val attention = buildList {
                if (d.queue.isNotEmpty()) add(Attention("${count(d.queue.size, "مصروف", "مصروفان", "مصروفات", "مصروفًا")} بانتظار مراجعتك", Tone.Warn, Tb.clipboardCheck) { ctx.tab("review") })
                addAll(grantAttention(ctx, d.grants))
            }
            AttentionList(attention)
            d.treasury?.let { TreasuryCard(ctx, it) }
            if (d.queue.isNotEmpty()) {
                Heading("بانتظار مراجعتك", "الكل") { ctx.tab("review") }
                Card(padding = 0.dp) {
                    val shown = d.queue.take(5)
                    shown.forEachIndexed { i, e ->
                        ExpenseItem(e, onClick = { ctx.go("review/${e.id}?owner=false") }, divider = i < shown.lastIndex)
                    }
                }
            }
            if (d.forwarded.isNotEmpty()) {
                Heading("أُرسلت إلى صاحب المكتب")
                Card(padding = 0.dp) {
                    d.forwarded.forEachIndexed { i, e -> ExpenseItem(e, divider = i < d.forwarded.lastIndex) }
                }
            }
            CustodyCard(ctx, d.custody)
        }
    }
}

@Composable
fun EngineerHome(ctx: Ctx) {
    val loader = rememberLoader(ctx.me.membershipId) { cached("engineer-home-${ctx.me.membershipId}") { Repo.engineerHome(ctx.me) } }
    val action = rememberAction()
    val online by AppSession.online.collectAsState()
    val outbox by Outbox.items.collectAsState()
    val queued = outbox.filter { it.officeId == ctx.office.id }
    Page(refreshing = loader.refreshing, onRefresh = { loader.load(pull = true) }) {
        TopHeader("أهلًا ${ctx.me.fullName}", sub = "${ctx.role.label} · ${ctx.office.name}", kicker = todayLabel(), avatar = ctx.me.fullName, onAvatar = { ctx.go("account") })
        if (!online || loader.offline) Card(background = C.surface2, border = null, content = noConnectionContent)
        Loaded(loader) { d ->
            val pos = d.pos
            HeroCard {
                Text("المتبقي معك من العهدة", style = T.small)
                Text("${moneyMinus(pos?.remaining ?: 0.0)} ج.م", style = T.display)
                pos?.let { Text("استلمت ${money(it.received)} · صرفت ${money(it.approved + it.pending)} · رددت ${money(it.returned)}", style = T.small) }
                Button("تسجيل مصروف", { ctx.go("expense") }, icon = Tb.plus, fill = true)
            }
            d.grants.forEach { ConfirmGrantCard(it, action) }
            if (queued.isNotEmpty()) {
                Heading("محفوظة على الجوال", "الكل") { ctx.go("outbox") }
                Card(padding = 0.dp) {
                    queued.forEachIndexed { i, item ->
                        OutboxRow(item, onClick = { ctx.go("expense?outbox=${item.id}") }, divider = i < queued.lastIndex)
                    }
                }
            }
            Heading("آخر مصروفاتك", "كشف العهدة") { ctx.tab("mycustody") }
            if (d.expenses.isEmpty()) Empty("لم تسجّل مصروفات بعد.", card = true)
            else Card(padding = 0.dp) {
                val shown = d.expenses.take(5)
                shown.forEachIndexed { i, e ->
                    // Rejected and draft expenses open the form to edit and send again.
                    val editable = e.status == ExpenseStatus.Rejected || e.status == ExpenseStatus.Draft
                    ExpenseItem(e, onClick = if (editable) ({ ctx.go("expense?edit=${e.id}") }) else null, divider = i < shown.lastIndex)
                }
            }
            val mine = d.projects.filter { p -> p.members.any { it.membershipId == ctx.me.membershipId } }
            if (mine.isNotEmpty()) {
                Heading("مشاريعي", "الكل") { ctx.tab("myprojects") }
                Card(padding = 0.dp) {
                    mine.forEachIndexed { i, p ->
                        ListRow(
                            title = p.name,
                            sub = listOfNotNull(p.client?.fullName, p.address).joinToString(" · "),
                            lead = buildingTile,
                            trail = chevronContent,
                            onClick = { ctx.go("project/${p.id}") },
                            divider = i < mine.lastIndex,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ClientHome(ctx: Ctx) {
    val loader = rememberLoader(ctx.office.id) { Repo.clientProjects(ctx.office.id) }
    Page(refreshing = loader.refreshing, onRefresh = { loader.load(pull = true) }) {
        TopHeader("أهلًا ${ctx.me.fullName}", sub = ctx.office.name, kicker = todayLabel(), avatar = ctx.me.fullName, onAvatar = { ctx.go("account") })
        Loaded(loader) { projectsContent(it) }
    }
}

/** Disputed grants one by one, then the count still waiting for their receivers. */
private fun grantAttention(ctx: Ctx, grants: List<GrantRow>): List<Attention> = buildList {
    grants.filter { it.status == CustodyStatus.Disputed }.forEach { g ->
        add(Attention("${g.member?.fullName ?: ""} أفاد بأنه لم يستلم عهدة ${money(g.amount)} ج.م", Tone.Bad, Tb.alertTriangle) { ctx.go("custody/${g.membershipId}") })
    }
    val unconfirmed = grants.count { it.status == CustodyStatus.AwaitingConfirm }
    if (unconfirmed > 0) add(Attention("${count(unconfirmed, "عهدة", "عهدتان", "عُهد", "عهدة")} لم يؤكَّد استلامها", Tone.N, Tb.wallet) { ctx.tab("custody") })
}

@Composable
private fun AttentionList(items: List<Attention>) {
    if (items.isEmpty()) Bullet("لا شيء يحتاج انتباهك الآن.", Tone.Ok, Tb.check)
    items.forEach { Bullet(it.text, it.tone, it.icon, onClick = it.go) }
}

@Composable
private fun Heading(title: String, link: String? = null, onLink: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = T.h3)
        link?.let { LinkText(it, onLink, style = T.smallB) }
    }
}

@Composable
private fun TreasuryCard(ctx: Ctx, t: Treasury) {
    HeroCard {
        Text("رصيد الخزينة", style = T.small)
        Text("${moneyMinus(t.balance)} ج.م", style = T.display)
        Text("هذا الشهر: دخل ${money(t.monthIn)} · خرج ${money(t.monthOut)}", style = T.small)
        LinkText("حركة الخزينة", { ctx.tab("treasury") }, style = T.smallB)
    }
}

/** Who holds custody now, most first; the office's total on top. */
@Composable
private fun CustodyCard(ctx: Ctx, rows: List<CustodyRow>) {
    Heading("العُهد مع الفريق", "الكل") { ctx.tab("custody") }
    Card {
        val holders = rows.filter { it.remaining > 0 }.sortedByDescending { it.remaining }
        Text("${money(holders.sumOf { it.remaining })} ج.م", style = T.h2)
        Text(if (holders.isEmpty()) "لا عُهد مع أحد الآن." else "مع ${count(holders.size, "شخص واحد", "شخصين", "أشخاص", "شخصًا")}", color = C.ink2, style = T.small)
        holders.take(5).forEach { r ->
            ListRow(
                title = r.fullName,
                sub = r.role.label + if (r.pending > 0) " · قيد المراجعة ${money(r.pending)}" else "",
                lead = { Avatar(r.fullName, false, 36.dp) },
                trail = { Money(r.remaining) },
                onClick = { ctx.go("custody/${r.membershipId}") },
            )
        }
        Button("صرف عهدة", { ctx.go("give") }, icon = Tb.plus, variant = Btn.Outline, fill = true)
    }
}

private val noConnectionContent: @Composable ColumnScope.() -> Unit =
    { ->
      Text(text = "لا يوجد اتصال", style = T.h3)
      Text(text = "يمكنك مواصلة عملك كالمعتاد. تُحفظ المصروفات والصور وتُرسل تلقائيًا فور اتصال الجوال بالشبكة.", color =
          C.ink2, style = T.small)
    }

private val projectsContent: @Composable (List<Repo.ClientProjectView>) -> Unit =
    { projects: List<Repo.ClientProjectView> ->
      if (projects.isEmpty()) {
        // No early return is needed here, because forEach then draws nothing.
        Empty("لا توجد مشاريع مرتبطة بحسابك الآن.", card = true)
      }
      projects.forEach { view: Repo.ClientProjectView ->
        val list = view.items.sortedBy { it.position }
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

private val chevronContent: @Composable ColumnScope.() -> Unit =
    { -> Ic(Tb.chevronLeft, 18.dp, C.muted) }

private val buildingTile: @Composable () -> Unit = { Tile(Tb.building) }
