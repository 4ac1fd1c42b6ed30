/*
 * Lets users review submitted expenses: a list screen and a detail screen for one expense.
 * ReviewScreen loads one review(officeId) result and shows, in order, grants awaiting the owner,
 * escalated expenses (owner only), pending expenses with multi-select bulk accept, and a custody
 * summary. ReviewDetailScreen loads the expense together with the list it was opened from, so that
 * after a decision reviewDetailScreenNext can open the neighbouring expense. Every mutating call
 * goes through Action.run with a message string, an optional onDone callback and a block. The
 * block's helpers receive the MutableState holders themselves, not their current values.
 */
package com.seltatra.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seltatra.app.data.ExpenseKind
import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.data.ExpenseStatus
import com.seltatra.app.data.GrantRow
import com.seltatra.app.data.Repo
import com.seltatra.app.data.fetchProjectItems
import com.seltatra.app.data.review
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.ago
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.label
import com.seltatra.app.ui.longDate
import com.seltatra.app.ui.money
import com.seltatra.app.ui.rejectReasons
import com.seltatra.app.ui.shortDate
import com.seltatra.app.ui.kit.Action
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.CheckBox
import com.seltatra.app.ui.kit.ChipGroup
import com.seltatra.app.ui.kit.Divider
import com.seltatra.app.ui.kit.Empty
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.FieldLabel
import com.seltatra.app.ui.kit.FormScreen
import com.seltatra.app.ui.kit.HeroCard
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.Loaded
import com.seltatra.app.ui.kit.LocalToast
import com.seltatra.app.ui.kit.Note
import com.seltatra.app.ui.kit.OptionCard
import com.seltatra.app.ui.kit.Page
import com.seltatra.app.ui.kit.Radio
import com.seltatra.app.ui.kit.Sheet
import com.seltatra.app.ui.kit.StatusPill
import com.seltatra.app.ui.kit.TopHeader
import com.seltatra.app.ui.kit.rememberAction
import com.seltatra.app.ui.kit.rememberLoader
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Each label holds the option's Arabic text; declaration order sets the ordinal.
 */
private enum class Filter(val label: String) {
    /**
     * Chips are built from Filter.entries, so they appear in this order. All is the default that
     * ReviewScreen starts with.
     */
    All("الكل"), NoReceipt("بلا إيصال"), Wages("أجور"), Materials("مواد"), Petty("نثريات")
}

/**
 * NoReceipt looks only at receiptPath and ignores kind, so one expense can match both NoReceipt
 * and its own kind filter.
 */
private fun Filter.matches(e: ExpenseRow): Boolean = when (this) {
    Filter.All -> true
    Filter.NoReceipt -> e.receiptPath == null
    Filter.Wages -> e.kind == ExpenseKind.Wages
    Filter.Materials -> e.kind == ExpenseKind.Materials
    Filter.Petty -> e.kind == ExpenseKind.Petty
}

/** An accountant can't accept above the office's accountant limit; the owner always can. */
private fun canAccept(ctx: Ctx, e: ExpenseRow): Boolean = ctx.owner || e.amount <= ctx.office.accountantLimit

/**
 * Null parts and an empty short date are dropped before joining. For example, with no spender,
 * project "X" and date "3/5", the result is "X · 3/5". With nothing present, the result is an
 * empty string.
 */
private fun reviewSub(e: ExpenseRow): String =
    listOfNotNull(e.spender?.fullName, e.project?.name, shortDate(e.spentOn).takeIf { it.isNotEmpty() }).joinToString(" · ")

/** قائمة المراجعة: المصروفات المنتظرة، وعُهد تنتظر موافقة صاحب المكتب، وملخص العُهد. */
@Composable
fun ReviewScreen(ctx: Ctx) {
    // The loader is keyed on the office id, so switching office reloads the lists. A
    // pull-to-refresh calls load with pull = true.
    val loader = rememberLoader(ctx.office.id) { review(ctx.office.id) }
    val action = rememberAction()
    var kindFilter by remember { mutableStateOf(Filter.All) }
    // This is a MutableState of ids, not a delegated var, so the holder itself can be handed to
    // reviewClearSelection.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    Page(refreshing = loader.refreshing, onRefresh = { loader.load(pull = true) }) {
        TopHeader("المراجعة", sub = ctx.office.name, avatar = ctx.me.fullName, onAvatar = { ctx.go("account") })
        Loaded(loader) { d ->
            // Escalated expenses wait for the owner only; the accountant sees them on the home.
            val escalated = if (ctx.owner) d.escalated.filter { kindFilter.matches(it) } else emptyList()
            // Pending rows are filtered by kind for every role. Only the escalated list is also
            // gated on ownership.
            val pending = d.pending.filter { kindFilter.matches(it) }
            // Changing the filter clears the selection, so ids of rows hidden by the new filter
            // are not carried into the bulk accept.
            ChipGroup(Filter.entries, kindFilter, { it.label }, { kindFilter = it; selected.value = emptySet() }, scrollable = true)
            // Grant decisions show only for the owner. They ignore the kind filter.
            if (ctx.owner && d.grants.isNotEmpty()) {
                Text("عُهد بانتظار موافقتك", style = T.h3)
                d.grants.forEach { GrantDecision(it, action) }
            }
            if (escalated.isNotEmpty()) {
                Text("بانتظار قرارك", style = T.h3)
                Card(padding = 0.dp) {
                    escalated.forEachIndexed { i, e ->
                        val sub = listOfNotNull(e.forwarder?.fullName?.let { "أرسله $it" }, e.forwardNote).joinToString(" · ")
                        // An escalated row's subtitle prefers who forwarded it and the forward
                        // note. When both are null the joined string is empty and reviewSub is
                        // used instead. owner=true makes the detail screen load the escalated
                        // list.
                        ExpenseItem(e, sub = sub.ifEmpty { reviewSub(e) }, onClick = { ctx.go("review/${e.id}?owner=true") }, divider = i < escalated.lastIndex)
                    }
                }
            }
            if (pending.isNotEmpty()) {
                // Only rows the current user may accept get a checkbox. An accountant sees no
                // checkbox on amounts above the office limit.
                val selectable = pending.filter { canAccept(ctx, it) }.map { it.id }.toSet()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("قيد المراجعة", Modifier.weight(1f), style = T.h3)
                    if (selectable.isNotEmpty()) {
                        // If every selectable id is already selected, the link clears the
                        // selection. Otherwise it replaces the selection with exactly the
                        // selectable set.
                        val all = selected.value.containsAll(selectable)
                        LinkText(if (all) "إلغاء التحديد" else "تحديد الكل", { selected.value = if (all) emptySet() else selectable }, style = T.smallB)
                    }
                }
                Card(padding = 0.dp) {
                    pending.forEachIndexed { i, e ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (e.id in selectable) {
                                val on = e.id in selected.value
                                // Each toggle builds a new immutable set and assigns it, and that
                                // assignment is what triggers recomposition.
                                CheckBox(on, Modifier.clickable { selected.value = if (on) selected.value - e.id else selected.value + e.id })
                            }
                            Box(Modifier.weight(1f)) {
                                // owner=false makes the detail screen take its "next" expense from
                                // the pending list.
                                ExpenseItem(e, sub = reviewSub(e), onClick = { ctx.go("review/${e.id}?owner=false") }, divider = i < pending.lastIndex)
                            }
                        }
                    }
                }
                // The bulk button appears only with a selection and shows its count. The ids are
                // passed as a list, and reviewClearSelection runs only on success.
                if (selected.value.isNotEmpty()) {
                    Button(
                        "قبول المحدد (${selected.value.size})",
                        { action.run("قُبلت المصروفات المحددة.", onDone = { reviewClearSelection(selected) }) { reviewAcceptExpenses(selected.value.toList()) } },
                        icon = Tb.check, loading = action.busy, fill = true,
                    )
                }
            }
            // The empty state appears only when nothing is actionable. Grants count only for the
            // owner, matching the check above. The message differs when a kind filter hides rows.
            if (escalated.isEmpty() && pending.isEmpty() && !(ctx.owner && d.grants.isNotEmpty())) {
                Empty(if (kindFilter == Filter.All) "لا شيء بانتظار المراجعة الآن." else "لا مصروفات بهذا التصنيف.", card = true)
            }
            // The three totals sum remaining, pending and unconfirmed over all custody rows. They
            // are not affected by the kind filter.
            if (d.custody.isNotEmpty()) {
                Text("العُهد مع الفريق", style = T.h3)
                Card {
                    listOf(
                        "مع الفريق الآن" to d.custody.sumOf { it.remaining },
                        "مصروفات قيد المراجعة" to d.custody.sumOf { it.pending },
                        "لم يؤكَّد استلامها" to d.custody.sumOf { it.unconfirmed },
                    ).forEach { (k, v) -> KeyValue(k, "${money(v)} ج.م") }
                    LinkText("تفاصيل العُهد", { ctx.tab("custody") }, style = T.smallB)
                }
            }
        }
    }
}

/** عهدة فوق حدّ العهدة تنتظر موافقة صاحب المكتب. */
@Composable
private fun GrantDecision(g: GrantRow, action: Action) {
    Card {
        // A missing member name leaves the line starting with an empty name.
        Text("${g.member?.fullName ?: ""} · ${money(g.amount)} ج.م", style = T.bodyB)
        // A missing giver falls back to a fixed label. A null purpose is dropped by listOfNotNull.
        Text(
            listOfNotNull("صرفها ${g.giver?.fullName ?: "المكتب"}", g.method.label, ago(g.createdAt), g.purpose).joinToString(" · "),
            color = C.ink2, style = T.small,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons use the Action passed down from ReviewScreen, the same one that runs
            // the bulk accept.
            Button("موافقة", { action.run("وافقت على العهدة.") { reviewGrantDecideYes(g) } }, Modifier.weight(1f), icon = Tb.check, fill = true)
            Button("رفض", { action.run("رُفضت العهدة.") { reviewGrantDecideNo(g) } }, Modifier.weight(1f), variant = Btn.Outline, fill = true)
        }
    }
}

@Composable
private fun KeyValue(k: String, v: String) {
    // The label sits at the start and the value at the end, end-aligned with a 12dp gap. Top
    // alignment keeps a wrapped multi-line value level with its label.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(k, color = C.muted, style = T.small)
        Text(v, Modifier.padding(start = 12.dp), style = T.bodyB, textAlign = TextAlign.End)
    }
}

/**
 * After one expense is decided: the one that followed it in the list it came from, else the first
 * other one still waiting; with none left, back to the list.
 */
fun reviewDetailScreenNext(list: List<ExpenseRow>, idx: Int, id: String, ctx: Ctx, ownerTab: Boolean) {
    // idx is the decided expense's old position, so after removing it the element at idx is the
    // one that followed. Example: list [a,b,c] with b decided at idx 1 gives rest [a,c] and next
    // c. If b was last in [a,b], getOrNull(1) is null and the fallback picks a. An idx of -1 is
    // coerced to 0, which picks the first.
    val rest = list.filter { it.id != id }
    val next = rest.getOrNull(idx.coerceAtLeast(0)) ?: rest.firstOrNull()
    // back runs before go, so when nothing is left the user simply lands on the previous screen.
    ctx.back()
    if (next != null) ctx.go("review/${next.id}?owner=$ownerTab")
}

/** مراجعة مصروف واحد: الإيصال، القبول، الرفض، الإرسال لصاحب المكتب، التصحيح، والإعادة للمحاسب. */
@Composable
fun ReviewDetailScreen(ctx: Ctx, id: String, owner: Boolean) {
    // The list it came from (owner ⇒ escalated, else pending) gives the next one to review.
    val loader = rememberLoader(id) { Repo.expense(id) to review(ctx.office.id).let { if (owner) it.escalated else it.pending } }
    val action = rememberAction()
    // Holds the key of the open sheet ("reject", "forward" or "edit"), or null when no sheet is
    // open.
    var sheet by remember { mutableStateOf<String?>(null) }
    // While loading, data is null: e is null, list is empty and idx is -1.
    val e = loader.data?.first
    val list = loader.data?.second.orEmpty()
    val idx = list.indexOfFirst { it.id == id }
    // Passed to the sheets as their onDone, so a reject, forward or edit also advances to the next
    // expense.
    val next = { reviewDetailScreenNext(list, idx, id, ctx, owner) }
    // This is false until the expense has loaded. It also feeds EditSheet's choice between
    // accepting and forwarding.
    val accept = e != null && canAccept(ctx, e)
    // There are no action buttons for decided expenses, or for an escalated expense viewed by an
    // accountant.
    val footer: (@Composable ColumnScope.() -> Unit)? =
        if (e != null && (e.status == ExpenseStatus.Pending || (e.status == ExpenseStatus.Escalated && ctx.owner))) {
            {
                // Accept stays visible but is disabled when the accountant's limit blocks it. The
                // Note in ExpenseDetail explains why.
                Button(
                    "قبول",
                    { action.run("قُبل المصروف.", onDone = { reviewDetailAdvanceAfterAccept(list, idx, id, ctx, owner) }) { reviewDetailAccept(e) } },
                    icon = Tb.check, loading = action.busy, enabled = accept, fill = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An escalated expense offers return-to-accountant. A pending one offers
                    // forward only to a non-owner. A pending one seen by the owner offers neither.
                    // Correct and Reject are always present.
                    if (e.status == ExpenseStatus.Escalated) {
                        Button(
                            "إعادة للمحاسب",
                            { action.run("أُعيد المصروف إلى المحاسب.", onDone = { reviewDetailAdvanceAfterReturn(list, idx, id, ctx, owner) }) { reviewDetailReturn(e) } },
                            Modifier.weight(1f), variant = Btn.Outline, fill = true,
                        )
                    } else if (!ctx.owner) {
                        Button("لصاحب المكتب", { sheet = "forward" }, Modifier.weight(1f), variant = Btn.Outline, fill = true)
                    }
                    Button("تصحيح", { sheet = "edit" }, Modifier.weight(1f), variant = Btn.Soft, fill = true)
                    Button("رفض", { sheet = "reject" }, Modifier.weight(1f), variant = Btn.Danger, fill = true)
                }
            }
        } else null
    // The position counter shows only when the expense is in the list and the list has more than
    // one entry. For example, idx 1 in a list of 5 gives "2 من 5".
    FormScreen("مراجعة مصروف", { ctx.back() }, sub = if (idx >= 0 && list.size > 1) "${idx + 1} من ${list.size}" else null, footer = footer) {
        // The loaded pair is destructured. The list half drives navigation only and is not shown
        // here.
        Loaded(loader) { (row, _) ->
            if (row == null) Empty("لم يعد هذا المصروف موجودًا.", card = true)
            else ExpenseDetail(ctx, row)
        }
    }
    // Sheets are drawn outside FormScreen and only once the expense has loaded.
    if (e != null) when (sheet) {
        "reject" -> RejectSheet(e, action, { sheet = null }, next)
        "forward" -> ForwardSheet(e, action, { sheet = null }, next)
        "edit" -> EditSheet(ctx, e, accept, action, { sheet = null }, next)
    }
}

@Composable
private fun ExpenseDetail(ctx: Ctx, row: ExpenseRow) {
    val context = LocalContext.current
    val toast = LocalToast.current
    // A composition-bound scope runs the suspending signed-link request off the click handler.
    val scope = rememberCoroutineScope()
    HeroCard {
        Text(expenseTitle(row), style = T.h3)
        Text("${money(row.amount)} ج.م", style = T.display)
        StatusPill(row.status, row.autoAccepted)
    }
    // This warning matches the disabled Accept button: a pending expense the current user cannot
    // accept.
    if (row.status == ExpenseStatus.Pending && !canAccept(ctx, row)) {
        Note("المبلغ أعلى من حدّ قبول المحاسب (${money(ctx.office.accountantLimit)} ج.م)؛ أرسله إلى صاحب المكتب.", Tone.Warn)
    }
    // The optional reject note is appended after ". ". Without a note, only the reason shows.
    row.rejectReason?.let { Note("سبب الرفض: $it" + (row.rejectNote?.let { n -> ". $n" } ?: ""), Tone.Bad) }
    Card(padding = 0.dp) {
        // listOfNotNull drops absent optional rows. The project row is always present, with an
        // empty value when there is no project.
        val rows = listOfNotNull(
            "المشروع" to row.project?.name.orEmpty(),
            row.item?.let { "البند" to it.name },
            "النوع" to row.kind.label,
            row.worker?.let { "الحرفي" to it.fullName },
            row.vendor?.let { "المورّد" to it },
            "التاريخ" to longDate(row.spentOn),
            row.spender?.let { "سجّله" to listOfNotNull(it.fullName, it.role?.label).joinToString(" · ") },
            row.note?.let { "ملاحظة" to it },
            row.forwarder?.let { "أرسله لصاحب المكتب" to it.fullName },
            row.forwardNote?.let { "ملاحظة الإرسال" to it },
        )
        // Dividers go only between rows, never above the first.
        rows.forEachIndexed { i, (k, v) ->
            if (i > 0) Divider()
            KeyValue(k, v)
        }
    }
    val path = row.receiptPath
    if (path != null) {
        Button("عرض الإيصال", {
            // The receipt (photo or PDF) opens through a short-lived signed link.
            scope.launch {
                try {
                    // The URL is fetched first and then handed to whatever app handles ACTION_VIEW
                    // for it.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Repo.signedReceiptUrl(path))))
                } catch (e: Exception) {
                    // Cancellation is rethrown so a scope leaving composition is not shown as an
                    // error. Any other failure, including no app to open the link, becomes a
                    // toast.
                    if (e is CancellationException) throw e
                    toast.show(e.errorText())
                }
            }
        }, variant = Btn.Outline, icon = Tb.receipt, fill = true)
    } else Note("لا يوجد إيصال مرفق بهذا المصروف.", Tone.Warn)
}

@Composable
private fun RejectSheet(row: ExpenseRow, action: Action, onClose: () -> Unit, onDone: () -> Unit) {
    // The reason starts empty, which keeps the reject button disabled until one option is picked.
    var reason by remember { mutableStateOf("") }
    // Kept as a MutableState so the holder itself is passed to rejectSheetSubmit.
    val note = remember { mutableStateOf("") }
    Sheet(onClose, "رفض المصروف", "${expenseTitle(row)} · ${money(row.amount)} ج.م") {
        FieldLabel("سبب الرفض")
        rejectReasons.forEach { r ->
            OptionCard(reason == r, { reason = r }) {
                Radio(reason == r)
                Text(r, style = T.body)
            }
        }
        Field(note.value, { note.value = it }, label = "ملاحظة لمن سجّله", placeholder = "اختياري", lines = 3)
        Button(
            "رفض المصروف",
            { action.run("رُفض المصروف.", onDone = { rejectSheetCloseAndDone(onClose, onDone) }) { rejectSheetSubmit(row, reason, note) } },
            variant = Btn.Danger, loading = action.busy, enabled = reason.isNotEmpty(), fill = true,
        )
    }
}

@Composable
private fun ForwardSheet(row: ExpenseRow, action: Action, onClose: () -> Unit, onDone: () -> Unit) {
    // The note is optional. The send button has no enabled condition.
    val note = remember { mutableStateOf("") }
    Sheet(onClose, "إرسال إلى صاحب المكتب", "${expenseTitle(row)} · ${money(row.amount)} ج.م") {
        Field(note.value, { note.value = it }, label = "ملاحظة لصاحب المكتب", placeholder = "اختياري", lines = 3)
        Button(
            "إرسال",
            { action.run("أُرسل المصروف إلى صاحب المكتب.", onDone = { forwardSheetCloseAndDone(onClose, onDone) }) { forwardSheetSubmit(row, note) } },
            icon = Tb.send, loading = action.busy, fill = true,
        )
    }
}

/** Correct project, item and kind, then accept (or forward, when above the accountant's limit). */
@Composable
private fun EditSheet(ctx: Ctx, row: ExpenseRow, canAccept: Boolean, action: Action, onClose: () -> Unit, onDone: () -> Unit) {
    val project = remember { mutableStateOf(row.projectId) }
    // A null itemId starts as an empty string, meaning no item is selected.
    val item = remember { mutableStateOf(row.itemId.orEmpty()) }
    val kind = remember { mutableStateOf(row.kind) }
    val projects = rememberLoader(ctx.office.id) { Repo.activeProjects(ctx.office.id) }
    // The items loader is keyed on the selected project, so picking another project reloads its
    // items.
    val items = rememberLoader(project.value) { fetchProjectItems(project.value) }
    Sheet(onClose, "تصحيح المصروف", "${expenseTitle(row)} · ${money(row.amount)} ج.م") {
        FieldLabel("النوع")
        ChipGroup(ExpenseKind.entries, kind.value, { it.label }, { kind.value = it })
        FieldLabel("المشروع")
        Loaded(projects) { list ->
            ChipGroup(list.map { it.id }, project.value, { id -> list.firstOrNull { it.id == id }?.name.orEmpty() }, { project.value = it; item.value = "" }, scrollable = true)
        }
        FieldLabel("البند")
        Loaded(items) { list ->
            if (list.isEmpty()) Text("لا بنود في هذا المشروع.", color = C.muted, style = T.small)
            else ChipGroup(list.map { it.id }, item.value, { id -> list.firstOrNull { it.id == id }?.name.orEmpty() }, { item.value = it })
        }
        // canAccept comes from the detail screen's accept flag. It switches both the button label
        // and the success message between accepting and forwarding.
        Button(
            if (canAccept) "تصحيح وقبول" else "تصحيح وإرسال لصاحب المكتب",
            {
                action.run(if (canAccept) "صُحّح المصروف وقُبل." else "صُحّح المصروف وأُرسل إلى صاحب المكتب.", onDone = { editSheetCloseAndDone(onClose, onDone) }) {
                    editSheetSubmit(row, canAccept, project, item, kind)
                }
            },
            loading = action.busy, fill = true,
        )
    }
}
