/*
 * Shows the custody screens: the office-wide view of what each team member holds, one person's
 * custody statement, the form for giving custody, and the signed-in member's own statement. Each
 * screen reads its data through rememberLoader and sends every write through one rememberAction,
 * so busy state and toasts come from a single place per screen. A statement's grants, returns and
 * expenses are merged by statementLines into one list, newest first, which StatementList draws;
 * the caller decides per line which click handler, if any, the row gets. Cancelling a grant stores
 * the chosen GrantRow in screen state, CancelGrant shows a confirmation while it is non-null, and
 * dismissing the dialog clears it.
 */
package com.seltatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.seltatra.app.data.CustodyRow
import com.seltatra.app.data.CustodyStatus
import com.seltatra.app.data.ExpenseStatus
import com.seltatra.app.data.GrantRow
import com.seltatra.app.data.PayMethod
import com.seltatra.app.data.Repo
import com.seltatra.app.data.loadCustodyOverview
import com.seltatra.app.data.statement
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.ago
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.label
import com.seltatra.app.ui.money
import com.seltatra.app.ui.moneyMinus
import com.seltatra.app.ui.parseAmount
import com.seltatra.app.ui.parseInstant
import com.seltatra.app.ui.shortDate
import com.seltatra.app.ui.signed
import com.seltatra.app.ui.tone
import com.seltatra.app.ui.kit.Action
import com.seltatra.app.ui.kit.Avatar
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.ChipGroup
import com.seltatra.app.ui.kit.Confirm
import com.seltatra.app.ui.kit.DetailScreen
import com.seltatra.app.ui.kit.Empty
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.FieldLabel
import com.seltatra.app.ui.kit.FormScreen
import com.seltatra.app.ui.kit.HeroCard
import com.seltatra.app.ui.kit.KindTile
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.ListRow
import com.seltatra.app.ui.kit.Loaded
import com.seltatra.app.ui.kit.LocalToast
import com.seltatra.app.ui.kit.Money
import com.seltatra.app.ui.kit.OptionCard
import com.seltatra.app.ui.kit.Page
import com.seltatra.app.ui.kit.Pill
import com.seltatra.app.ui.kit.Radio
import com.seltatra.app.ui.kit.Sheet
import com.seltatra.app.ui.kit.StatusPill
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.kit.TopHeader
import com.seltatra.app.ui.kit.rememberAction
import com.seltatra.app.ui.kit.rememberLoader
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// ── العُهد: نظرة المكتب، كشف شخص، صرف عهدة، كشفي ────────────────────────────

// The statuses cancel_custody accepts.
private val cancellable = setOf(CustodyStatus.AwaitingApproval, CustodyStatus.AwaitingConfirm, CustodyStatus.Disputed)

/** عُهد المكتب: ما مع كل شخص، آخر العُهد بحالتها، وآخر المردودات. */
@Composable
fun CustodyScreen(ctx: Ctx) {
    // Keyed on the office id, so switching to another office reloads the overview. The signed-in
    // membership id is passed along with it.
    val loader = rememberLoader(ctx.office.id) { loadCustodyOverview(ctx.office.id, ctx.me.membershipId) }
    val action = rememberAction()
    // Holds the grant whose cancel link was tapped. Non-null keeps the confirmation open, and the
    // dialog's dismiss sets it back to null.
    var cancel by remember { mutableStateOf<GrantRow?>(null) }
    Page(refreshing = loader.refreshing, onRefresh = { loader.load(pull = true) }) {
        TopHeader("العُهد", sub = ctx.office.name, avatar = ctx.me.fullName, onAvatar = { ctx.go("account") })
        Loaded(loader) { o ->
            HeroCard {
                Text("المتبقي مع الفريق", style = T.small)
                // Each team figure is a plain sum over o.rows, recomputed on every recomposition.
                // For example, two people with remaining 300 and 200 show 500.
                Text("${moneyMinus(o.rows.sumOf { it.remaining })} ج.م", style = T.display)
                Text("استلموا ${money(o.rows.sumOf { it.received })} · ردّوا ${money(o.rows.sumOf { it.returned })} · لم يؤكَّد ${money(o.rows.sumOf { it.unconfirmed })}", style = T.small)
                // Opens the give screen with no preselected recipient.
                Button("صرف عهدة", { ctx.go("give") }, icon = Tb.plus, variant = Btn.Dark, fill = true)
            }

            Text("الأشخاص", style = T.h3)
            if (o.rows.isEmpty()) Empty("لا أحد في الفريق يحمل عهدة بعد.", card = true)
            else Card(padding = 0.dp) {
                // Every row except the last gets a divider. With three rows, i = 0 and 1 draw one
                // and i = 2 does not, because lastIndex is 2.
                o.rows.forEachIndexed { i, r ->
                    ListRow(
                        title = r.fullName,
                        sub = "${r.role.label} · استلم ${money(r.received)} · قيد المراجعة ${money(r.pending)}",
                        lead = { Avatar(r.fullName, false, 36.dp) },
                        trail = {
                            Money(r.remaining)
                            if (r.unconfirmed > 0) Pill("لم يؤكَّد ${money(r.unconfirmed)}", CustodyStatus.AwaitingConfirm.tone)
                            if (r.awaitingApproval > 0) Pill("بانتظار الموافقة ${money(r.awaitingApproval)}", CustodyStatus.AwaitingApproval.tone)
                        },
                        onClick = { ctx.go("custody/${r.membershipId}") },
                        divider = i < o.rows.lastIndex,
                    )
                }
            }

            Text("آخر العُهد", style = T.h3)
            if (o.grants.isEmpty()) Empty("لم تُصرف عُهد بعد.", card = true)
            else Card(padding = 0.dp) {
                // A Disputed grant also shows the recipient's response note in red. The cancel
                // link appears only for statuses in cancellable and opens the confirmation through
                // cancel.
                o.grants.forEachIndexed { i, g ->
                    ListRow(
                        title = g.member?.fullName.orEmpty(),
                        sub = listOfNotNull(g.method.label, g.purpose, ago(g.createdAt)).filter { it.isNotEmpty() }.joinToString(" · "),
                        lead = { Tile(Tb.wallet) },
                        trail = {
                            Money(g.amount)
                            Pill(g.status.label, g.status.tone)
                        },
                        sub2 = {
                            if (g.status == CustodyStatus.Disputed) g.responseNote?.let { Text(it, style = T.small, color = C.bad) }
                            if (g.status in cancellable) LinkText("إلغاء العهدة", { cancel = g }, color = C.bad, style = T.smallB)
                        },
                        onClick = { ctx.go("custody/${g.membershipId}") },
                        divider = i < o.grants.lastIndex,
                    )
                }
            }

            Text("آخر المردودات", style = T.h3)
            if (o.returns.isEmpty()) Empty("لم تُسجَّل مردودات بعد.", card = true)
            else Card(padding = 0.dp) {
                // Each return row opens the statement of the person who made the return, found by
                // membershipId.
                o.returns.forEachIndexed { i, r ->
                    ListRow(
                        title = "رد عهدة من ${r.person?.fullName.orEmpty()}",
                        sub = listOfNotNull(r.method.label, r.note, ago(r.createdAt)).filter { it.isNotEmpty() }.joinToString(" · "),
                        lead = { Tile(Tb.arrowBackUp) },
                        trail = { Money(r.amount) },
                        onClick = { ctx.go("custody/${r.membershipId}") },
                        divider = i < o.returns.lastIndex,
                    )
                }
            }
        }
    }
    // Composed outside Page and Loaded, so the dialog shows whatever state the list is in.
    cancel?.let { g -> CancelGrant(g, action) { cancel = null } }
}

/** كشف عهدة شخص: أرقامه وحركاته، وتسجيل رد منه أو صرف عهدة له. */
@Composable
fun PersonCustodyScreen(ctx: Ctx, member: String) {
    // The member and their statement load in parallel inside one coroutineScope. If either call
    // fails, the scope cancels the other and the loader gets that failure. The result is a Pair of
    // member and statement.
    val loader = rememberLoader(member) {
        coroutineScope {
            val m = async { Repo.member(ctx.office.id, member) }
            val s = async { statement(member) }
            m.await() to s.await()
        }
    }
    val action = rememberAction()
    var returning by remember { mutableStateOf(false) }
    var cancel by remember { mutableStateOf<GrantRow?>(null) }
    // Until the member loads, the header falls back to a generic title with no subtitle.
    val m = loader.data?.first
    DetailScreen(m?.fullName ?: "كشف العهدة", { ctx.back() }, sub = m?.role?.label) {
        Page(refreshing = loader.refreshing, onRefresh = { loader.load(pull = true) }, bottom = 32.dp) {
            // The Pair is destructured, and only the statement is used inside.
            Loaded(loader) { (_, s) ->
                val pos = s.pos
                // pos is null when the statement has no custody position for this member. In that
                // case no figures show and the return button is hidden, because ReturnSheet needs
                // a position.
                pos?.let { Figures(it, mine = false) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The member is passed in the route, so the give screen opens with this person
                    // already chosen.
                    Button("صرف عهدة", { ctx.go("give?member=$member") }, Modifier.weight(1f), icon = Tb.plus, fill = true)
                    if (pos != null) Button("تسجيل رد", { returning = true }, Modifier.weight(1f), variant = Btn.Outline, icon = Tb.arrowBackUp, fill = true)
                }
                Text("كشف الحساب", style = T.h3)
                // Only grant lines with a cancellable status get a handler, which finds the full
                // GrantRow in s.grants by grantId. All other lines get null.
                StatementList(statementLines(s)) { l ->
                    if (l.grantStatus != null && l.grantStatus in cancellable) ({ cancel = s.grants.first { it.id == l.grantId } }) else null
                }
                // Sits inside Loaded, so the sheet can only open once data and a position exist.
                // Closing it resets returning.
                if (returning && pos != null) ReturnSheet(ctx, pos, action) { returning = false }
            }
        }
    }
    // Shares one action with the return sheet, so both report through the same busy flag and
    // toasts.
    cancel?.let { g -> CancelGrant(g, action) { cancel = null } }
}

/** صرف عهدة: المستلم، المبلغ، الطريقة والغرض. */
@Composable
fun GiveCustodyScreen(ctx: Ctx, member: String?) {
    // Loads the members the signed-in member may give custody to, keyed on the office.
    val loader = rememberLoader(ctx.office.id) { Repo.custodyRecipients(ctx.office.id, ctx.me.membershipId) }
    // Starts from the member passed by navigation. It is null when the screen is opened from the
    // overview, which keeps the send button disabled until someone is chosen.
    val chosen = remember { mutableStateOf(member) }
    val amount = remember { mutableStateOf("") }
    // Cash is preselected as the payment method.
    val method = remember { mutableStateOf(PayMethod.Cash) }
    val purpose = remember { mutableStateOf("") }
    val action = rememberAction()
    val toast = LocalToast.current
    // The back arrow uses giveCustodyBack, the same call that runs after a successful give.
    FormScreen("صرف عهدة", { giveCustodyBack(ctx) }, sub = ctx.office.name, footer = {
        Button(
            "صرف العهدة",
            // An amount that doesn't read goes as 0, so the server's invalid_amount message shows.
            { action.run(onDone = { giveCustodyBack(ctx) }) { giveCustodyRecord(ctx, parseAmount(amount.value) ?: 0.0, toast, chosen, method, purpose) } },
            loading = action.busy, enabled = chosen.value != null, fill = true,
        )
    }) {
        FieldLabel("المستلم")
        // With an empty list, the empty card shows and forEach draws nothing.
        Loaded(loader) { list ->
            if (list.isEmpty()) Empty("لا أحد في الفريق يمكن صرف عهدة له بعد.", card = true)
            list.forEach { m ->
                OptionCard(chosen.value == m.id, { chosen.value = m.id }) {
                    Radio(chosen.value == m.id)
                    Avatar(m.fullName, false, 36.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(m.fullName, style = T.bodyB)
                        Text(m.role.label, color = C.muted, style = T.small)
                    }
                }
            }
        }
        // Non-owners see a helper naming the office's custodyLimit per person. Owners get no
        // helper.
        Field(
            amount.value, { amount.value = it }, label = "المبلغ (ج.م)", placeholder = "0",
            helper = if (ctx.owner) null else "فوق ${money(ctx.office.custodyLimit)} ج.م للشخص تنتظر العهدة موافقة صاحب المكتب.",
            keyboard = KeyboardType.Decimal, ltr = true,
        )
        FieldLabel("طريقة الصرف")
        // Uses the same giveMethods list as the return sheet.
        ChipGroup(giveMethods, method.value, { it.label }, { method.value = it })
        Field(purpose.value, { purpose.value = it }, label = "الغرض (اختياري)", placeholder = "مثال: مصروفات موقع التجمع")
    }
}

/** كشف عهدتي: المتبقي معي، تأكيد العُهد المستلمة أو الإفادة بعدم استلامها، وكل الحركات. */
@Composable
fun MyCustodyScreen(ctx: Ctx) {
    // Keyed on the signed-in membership, so a different member gets their own statement.
    val loader = rememberLoader(ctx.me.membershipId) { statement(ctx.me.membershipId) }
    val action = rememberAction()
    // Holds the grant being confirmed from the list. Non-null shows the confirm dialog.
    var confirming by remember { mutableStateOf<GrantRow?>(null) }
    Page(refreshing = loader.refreshing, onRefresh = { loader.load(pull = true) }) {
        TopHeader("كشف العهدة", sub = ctx.office.name, avatar = ctx.me.fullName, onAvatar = { ctx.go("account") })
        Loaded(loader) { s ->
            s.pos?.let { Figures(it, mine = true) }
            // Each grant still awaiting this member's confirmation gets its own card above the
            // list, and it can also be tapped inside the list.
            s.grants.filter { it.status == CustodyStatus.AwaitingConfirm }.forEach { ConfirmGrantCard(it, action) }
            Text("الحركات", style = T.h3)
            StatementList(statementLines(s)) { l ->
                val e = l.expense
                when {
                    // The branches run in order. A grant awaiting confirmation opens the confirm
                    // dialog, an expense is checked next, and every other line gets no handler.
                    l.awaitingConfirm -> ({ confirming = s.grants.first { it.id == l.grantId } })
                    // Rejected and draft expenses open the form to edit and send again.
                    e != null && (e.status == ExpenseStatus.Rejected || e.status == ExpenseStatus.Draft) -> ({ ctx.go("expense?edit=${l.expenseId}") })
                    else -> null
                }
            }
        }
    }
    // The dialog names the giver, or the office when there is no giver. Confirming runs
    // confirmGrantYes through the shared action with a success toast.
    confirming?.let { g ->
        Confirm(
            title = "تأكيد استلام العهدة",
            text = "استلمت ${money(g.amount)} ج.م من ${g.giver?.fullName ?: "المكتب"}؟ تُحسب بعدها في «المتبقي معك».",
            confirm = "نعم، استلمتها",
            onConfirm = { action.run("أُكّد استلام العهدة.") { confirmGrantYes(g) } },
            onDismiss = { confirming = null },
        )
    }
}

/** أرقام العهدة: المتبقي، ثم ما استُلم وصُرف ورُدّ وما ينتظر. */
@Composable
private fun Figures(pos: CustodyRow, mine: Boolean) {
    // The spent figure is approved plus pending. For example, 1,000 approved and 250 pending read
    // as 1,250 spent.
    HeroCard {
        Text(if (mine) "المتبقي معك من العهدة" else "المتبقي معه من العهدة", style = T.small)
        Text("${moneyMinus(pos.remaining)} ج.م", style = T.display)
        Text(
            if (mine) "استلمت ${money(pos.received)} · صرفت ${money(pos.approved + pos.pending)} · رددت ${money(pos.returned)}"
            else "استلم ${money(pos.received)} · صرف ${money(pos.approved + pos.pending)} · ردّ ${money(pos.returned)}",
            style = T.small,
        )
    }
    Card {
        // The first four rows always show, even at zero. Rejected, unconfirmed and
        // awaiting-approval rows are added only when above zero, so rejected 0 with unconfirmed
        // 200 adds just the unconfirmed row.
        listOf(
            "عُهد مستلمة" to pos.received,
            "مصروفات مقبولة" to pos.approved,
            "قيد المراجعة" to pos.pending,
            "مردود للمكتب" to pos.returned,
        ).plus(
            listOf(
                "مصروفات مرفوضة" to pos.rejected,
                CustodyStatus.AwaitingConfirm.label to pos.unconfirmed,
                CustodyStatus.AwaitingApproval.label to pos.awaitingApproval,
            ).filter { it.second > 0 },
        ).forEach { (k, v) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(k, color = C.muted, style = T.small)
                Text("${money(v)} ج.م", style = T.bodyB)
            }
        }
    }
}

/** حركات الكشف: العُهد والمردودات والمصروفات، الأحدث أولًا. */
private fun statementLines(s: Repo.Statement): List<Line> = (
    s.grants.map { g ->
        Line(
            g.createdAt, "grant", null, "عهدة من ${g.giver?.fullName ?: "المكتب"}",
            listOfNotNull(g.method.label, g.purpose).joinToString(" · "), g.amount, 1,
            grantStatus = g.status, grantId = g.id, awaitingConfirm = g.status == CustodyStatus.AwaitingConfirm,
        )
    } +
        s.returns.map { r ->
            Line(r.createdAt, "return", null, "رد عهدة", listOfNotNull(r.method.label, r.receiver?.fullName, r.note).joinToString(" · "), r.amount, -1)
        } +
        s.expenses.map { e ->
            Line(e.spentOn, "expense", e.kind, expenseTitle(e), e.project?.name.orEmpty(), e.amount, -1, expense = e, expenseId = e.id)
        }
    ).sortedByDescending { parseInstant(it.date)?.toInstant() }

/**
 * Draws the merged lines in one card. onClick maps each line to its click handler or to null.
 */
@Composable
private fun StatementList(lines: List<Line>, onClick: (Line) -> (() -> Unit)?) {
    if (lines.isEmpty()) Empty("لا حركات في الكشف بعد.", card = true)
    else Card(padding = 0.dp) {
        // The amount is multiplied by the line's sign: grants carry 1, and returns and expenses
        // carry -1. A 500 return therefore shows signed(-500) in ink, while a 500 grant shows
        // positive.
        lines.forEachIndexed { i, l ->
            ListRow(
                title = l.title,
                sub = listOf(l.sub, shortDate(l.date)).filter { it.isNotEmpty() }.joinToString(" · "),
                lead = { l.ekind?.let { KindTile(it) } ?: Tile(if (l.kind == "grant") Tb.wallet else Tb.arrowBackUp) },
                trail = {
                    // A grant counts only once it is confirmed; until then its amount is muted.
                    Text(
                        signed(l.sign * l.amount), style = T.bodyB,
                        color = if (l.sign < 0) C.ink else if (l.grantStatus == CustodyStatus.Confirmed) C.ok else C.muted,
                    )
                    l.grantStatus?.let { Pill(it.label, it.tone) }
                    l.expense?.let { StatusPill(it.status, it.autoAccepted) }
                },
                sub2 = {
                    val e = l.expense
                    if (e != null && e.status == ExpenseStatus.Rejected && e.rejectReason != null) {
                        // The reject note follows the reason after a period when present, so
                        // reason R and note N read "R. N". Lines without a reason show nothing
                        // here.
                        Text(e.rejectReason + (e.rejectNote?.let { ". $it" } ?: ""), style = T.small, color = C.bad)
                    }
                },
                onClick = onClick(l),
                divider = i < lines.lastIndex,
            )
        }
    }
}

/**
 * Sheet for recording a return from the position's holder. Its form state is remembered only while
 * the sheet is composed, so reopening it starts empty.
 */
@Composable
private fun ReturnSheet(ctx: Ctx, pos: CustodyRow, action: Action, onClose: () -> Unit) {
    val amount = remember { mutableStateOf("") }
    val method = remember { mutableStateOf(PayMethod.Cash) }
    val note = remember { mutableStateOf("") }
    // The subtitle repeats the holder's current remaining amount, so the returned sum can be
    // checked against it.
    Sheet(onClose, "رد عهدة من ${pos.fullName}", "المتبقي معه ${moneyMinus(pos.remaining)} ج.م") {
        Field(amount.value, { amount.value = it }, label = "المبلغ المردود (ج.م)", placeholder = "0", keyboard = KeyboardType.Decimal, ltr = true)
        FieldLabel("طريقة الرد")
        ChipGroup(giveMethods, method.value, { it.label }, { method.value = it })
        Field(note.value, { note.value = it }, label = "ملاحظة (اختياري)", placeholder = "مثال: باقي عهدة الشهر")
        Button(
            "تسجيل الرد",
            // An amount that doesn't read goes as 0, so the server's invalid_amount message shows.
            { action.run("سُجّل رد العهدة.", onDone = { returnSheetClose(onClose) }) { returnRecord(ctx, pos, parseAmount(amount.value) ?: 0.0, method, note) } },
            loading = action.busy, fill = true,
        )
    }
}

@Composable
private fun CancelGrant(g: GrantRow, action: Action, onDismiss: () -> Unit) {
    // Shown as a danger confirmation. The recipient's name is added to the text only when the
    // grant has a member.
    Confirm(
        title = "إلغاء العهدة؟",
        text = "تُلغى عهدة ${money(g.amount)} ج.م${g.member?.let { " لـ ${it.fullName}" } ?: ""} ولا تُحسب على المستلم.",
        confirm = "إلغاء العهدة",
        onConfirm = { action.run("أُلغيت العهدة.") { cancelCustody(g.id) } },
        onDismiss = onDismiss,
        danger = true,
        dismiss = "تراجع",
    )
}
