/*
 * Builds the expense form, its worker picker, and the list of expenses saved on the phone to be
 * sent later. ExpenseFormScreen gathers the cached form data, the expense being edited or the
 * queued outbox item, and hands off to ExpenseForm only once every source it needs is present.
 * ExpenseForm seeds its fields from the queued input first, then the edited row, then defaults. On
 * save it submits online, or writes an OutboxItem when offline or when sending fails with a
 * network error. OutboxScreen observes Outbox.items and opens each queued item in a sheet to edit,
 * retry or remove it.
 */
package com.seltatra.app.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.ExpenseKind
import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.data.ExpenseStatus
import com.seltatra.app.data.FormProject
import com.seltatra.app.data.ItemRow
import com.seltatra.app.data.Outbox
import com.seltatra.app.data.OutboxItem
import com.seltatra.app.data.Repo
import com.seltatra.app.data.Worker
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.count
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.isNetworkError
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.ChipGroup
import com.seltatra.app.ui.kit.Confirm
import com.seltatra.app.ui.kit.DetailScreen
import com.seltatra.app.ui.kit.Divider
import com.seltatra.app.ui.kit.Empty
import com.seltatra.app.ui.kit.ErrorState
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.FieldLabel
import com.seltatra.app.ui.kit.FormScreen
import com.seltatra.app.ui.kit.Ic
import com.seltatra.app.ui.kit.IconButton
import com.seltatra.app.ui.kit.Loading
import com.seltatra.app.ui.kit.LocalToast
import com.seltatra.app.ui.kit.Note
import com.seltatra.app.ui.kit.OptionCard
import com.seltatra.app.ui.kit.Page
import com.seltatra.app.ui.kit.Radio
import com.seltatra.app.ui.kit.Sheet
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.kit.rememberAction
import com.seltatra.app.ui.kit.rememberLoader
import com.seltatra.app.ui.label
import com.seltatra.app.ui.money
import com.seltatra.app.ui.num
import com.seltatra.app.ui.parseAmount
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── تسجيل مصروف ───────────────────────────────────────────────────────────────

/**
 * A new expense (optionally for [project]), a draft or rejected expense to resubmit ([edit]),
 * or an expense still waiting in the outbox ([outbox]).
 */
@Composable
fun ExpenseFormScreen(ctx: Ctx, project: String?, edit: String?, outbox: String?) {
    // An edit id takes precedence over an outbox id when choosing the title.
    val title = when {
        edit != null -> "تعديل المصروف"
        outbox != null -> "مصروف محفوظ على الجوال"
        else -> "تسجيل مصروف"
    }
    // The last loaded form is cached, so the form also opens without a signal.
    val form = rememberLoader(ctx.office.id, ctx.me.membershipId) {
        // The cache key includes the membership id, so each member's form data is stored
        // separately.
        cached("expense-form-${ctx.me.membershipId}") {
            Repo.expenseForm(ctx.office.id, ctx.me.membershipId, ctx.staff)
        }
    }
    // Holds the expense being edited. It is passed whole to ExpenseForm, where the delete flow
    // also receives it.
    val editing = remember { mutableStateOf<ExpenseRow?>(null) }
    var editError by remember { mutableStateOf<String?>(null) }
    // Incrementing attempt restarts the LaunchedEffect, which is how the retry button fetches the
    // edited expense again.
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(edit, attempt) {
        // A new expense or a queued one has nothing to fetch.
        if (edit == null) return@LaunchedEffect
        try {
            // A missing expense becomes an error with the message not_found, and errorText shows
            // it like any other failure.
            editing.value = Repo.expense(edit) ?: error("not_found")
        } catch (e: Exception) {
            // Cancellation is rethrown, so leaving the screen or a key change stops the effect
            // instead of showing an error.
            if (e is CancellationException) throw e
            editError = e.errorText()
        }
    }
    // Read once: the queued item as it was when the form opened.
    val queued = remember(outbox) { outbox?.let { id -> Outbox.items.value.find { it.id == id } } }
    val data = form.data
    // The form waits until its data is loaded and, when editing or opening a queued item, until
    // that is found too. Until then a placeholder screen shows and composition returns early.
    if (data == null || (edit != null && editing.value == null) || (outbox != null && queued == null)) {
        FormScreen(title, { ctx.back() }) {
            val error = editError ?: form.error
            when {
                // A queued id with no matching item cannot recover, so it is checked before errors
                // and no retry is offered.
                outbox != null && queued == null -> Empty("لم يعد هذا المصروف بين المحفوظ على الجوال؛ ربما أُرسل.", card = true)
                // Retry clears the edit error, restarts the edit fetch through attempt and reloads
                // the form data.
                error != null -> ErrorState(error) { editError = null; attempt++; form.load() }
                else -> Loading()
            }
        }
        return
    }
    ExpenseForm(ctx, title, data, editing, queued, project)
}

/**
 * Every field is remembered once from its starting sources, so later changes to editing or queued
 * don't reseed the form.
 */
@Composable
private fun ExpenseForm(
    ctx: Ctx,
    title: String,
    data: Repo.ExpenseForm,
    editing: MutableState<ExpenseRow?>,
    queued: OutboxItem?,
    project: String?,
) {
    val context = LocalContext.current
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    val action = rememberAction()
    val row = editing.value
    val start = queued?.input
    // The project comes from the queued input, then the edited row, then the route's project, then
    // the only project. For example, with a single project P and no other source, P is chosen.
    var projectId by remember { mutableStateOf(start?.projectId ?: row?.projectId ?: project ?: data.projects.singleOrNull()?.id) }
    var itemId by remember { mutableStateOf(start?.itemId ?: row?.itemId) }
    var kind by remember { mutableStateOf(start?.kind ?: row?.kind ?: ExpenseKind.Materials) }
    var description by remember { mutableStateOf(start?.description ?: row?.description.orEmpty()) }
    // Amounts are shown through num. The field is empty when neither source has an amount.
    var amount by remember { mutableStateOf((start?.amount ?: row?.amount)?.let { num(it) }.orEmpty()) }
    var workerId by remember { mutableStateOf(start?.workerId ?: row?.workerId) }
    var vendor by remember { mutableStateOf(start?.vendor ?: row?.vendor.orEmpty()) }
    // An edited row's empty spentOn is skipped, so the date falls back to today.
    var spentOn by remember { mutableStateOf(start?.spentOn ?: row?.spentOn?.takeIf { it.isNotEmpty() } ?: Repo.today()) }
    var note by remember { mutableStateOf(start?.note ?: row?.note.orEmpty()) }
    var overage by remember { mutableStateOf(start?.overage ?: row?.overageMode) }
    // A queued receipt is read back from its file; one already on the server is kept by its path
    // unless a new file replaces it.
    var receipt by remember {
        // If the queued file can't be read, the form starts with no local receipt.
        mutableStateOf(queued?.receiptFile?.let { f -> runCatching { File(f).readBytes() }.getOrNull()?.let { receiptOf(it, queued.isPdf) } })
    }
    // The server path of an existing receipt. It is sent as is unless a new local receipt replaces
    // it.
    var keptPath by remember { mutableStateOf(row?.receiptPath ?: queued?.uploadedPath) }
    // Workers added from the sheet during this visit. They are merged with data.workers so a new
    // worker shows and can be chosen at once.
    var added by remember { mutableStateOf(listOf<Worker>()) }
    var workerSheet by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }

    val workers = (data.workers + added).sortedWith(WorkerByFullName())
    val chosen = data.projects.find { it.id == projectId }
    // Null when the amount text doesn't parse.
    val amt = parseAmount(amount)
    // Only a custody spender has a remaining amount; going over it asks how the difference was paid.
    val over = data.remaining != null && amt != null && amt > data.remaining
    // The id of the expense being resubmitted, taken from the edited row or from a queued
    // resubmission. Null means a new expense.
    val editId = row?.id ?: queued?.editId

    // Reads the picked file off the main thread. A successful read clears keptPath, so the new
    // receipt replaces the stored one.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            runCatching { readReceipt(context, uri) }
                .onSuccess { receipt = it; keptPath = null }
                .onFailure { toast.show("تعذّر فتح الملف. اختر ملفًا آخر.") }
        }
    }

    // workerId is sent only for Wages and overage only while over, so a worker or overage mode
    // picked earlier is dropped if the kind or amount changed. A missing project or amount goes as
    // empty or 0.
    fun save(draft: Boolean) {
        val input = Repo.ExpenseInput(
            projectId = projectId.orEmpty(),
            itemId = itemId,
            kind = kind,
            description = description.trim(),
            amount = amt ?: 0.0,
            workerId = workerId.takeIf { kind == ExpenseKind.Wages },
            vendor = vendor.trim().ifEmpty { null },
            spentOn = spentOn.trim(),
            note = note.trim().ifEmpty { null },
            overage = overage.takeIf { over },
        )
        // Without a signal the expense, its receipt included, waits in the outbox.
        suspend fun keep(): String {
            // uploadedPath is kept only when no local receipt exists. A local file always takes
            // precedence over a path already on the server.
            val item = OutboxItem(
                officeId = ctx.office.id,
                editId = editId,
                input = input,
                draft = draft,
                receiptFile = receipt?.let { Outbox.keepReceipt(it.bytes, it.isPdf) },
                isPdf = receipt?.isPdf ?: false,
                uploadedPath = keptPath.takeIf { receipt == null },
                projectName = chosen?.name.orEmpty(),
                workerName = workers.find { it.id == input.workerId }?.fullName,
            )
            // The old queued entry is removed before the new one is added, so saving a queued item
            // again doesn't leave two copies.
            queued?.let { Outbox.remove(it.id) }
            Outbox.add(context, item)
            return "حُفظ على الجوال ويُرسل فور عودة الاتصال."
        }
        // Set by the action body to the message for this outcome, and shown by onDone in the
        // toast.
        var done = ""
        action.run(onDone = { toast.show(done); ctx.back() }) {
            // Offline goes straight to the outbox. Online, the receipt is uploaded first, and its
            // path, or else the kept one, is sent with the expense.
            done = if (!AppSession.online.value) keep() else try {
                val path = receipt?.let { Repo.uploadReceipt(ctx.office.id, it.bytes, it.isPdf) } ?: keptPath
                // A resubmission sends no draft flag. Only new expenses can be saved as drafts.
                if (editId != null) Repo.resubmitExpense(editId, input, path)
                else Repo.submitExpense(ctx.office.id, input, path, draft)
                // A queued item that has now been sent leaves the outbox.
                queued?.let { Outbox.remove(it.id) }
                if (draft) "حُفظت المسودة." else "سُجّل المصروف."
            } catch (e: Exception) {
                // Only network errors fall back to the outbox. Server errors and cancellation
                // propagate to action.run.
                if (e is CancellationException || !e.isNetworkError()) throw e
                keep()
            }
        }
    }

    // Both save buttons need a chosen project. The draft button appears only for new expenses, and
    // delete only for an existing draft.
    FormScreen(title, { ctx.back() }, sub = ctx.office.name, footer = {
        Button(if (editId != null) "إعادة الإرسال" else "إرسال", { save(false) }, loading = action.busy, enabled = projectId != null, fill = true)
        if (editId == null) Button("حفظ كمسودة", { save(true) }, variant = Btn.Outline, enabled = projectId != null && !action.busy, fill = true)
        if (row?.status == ExpenseStatus.Draft) Button("حذف المسودة", { confirmDelete = true }, variant = Btn.Danger, fill = true)
    }) {
        if (row?.status == ExpenseStatus.Rejected) {
            // Shows the reason and, after a period, the note when there is one.
            Note("رُفض هذا المصروف: ${row.rejectReason ?: ""}${row.rejectNote?.let { ". $it" } ?: ""}", Tone.Bad)
        }
        // Shows why a queued item failed to send.
        queued?.error?.let { Note("لم يُرسل: $it", Tone.Bad) }
        deleteError.value?.let { Note(it, Tone.Bad) }

        FieldLabel("المشروع")
        // Choosing another project resets the item to none, because items belong to a project.
        if (data.projects.isEmpty()) Note("لا توجد مشاريع جارية تسجّل عليها مصروفات.", Tone.Warn)
        else ChipGroup<FormProject?>(data.projects, chosen, { it?.name.orEmpty() }, { projectId = it?.id; itemId = null }, scrollable = true)
        // Item chips show only when the chosen project has items. The leading null chip stands for
        // no item.
        chosen?.takeIf { it.items.isNotEmpty() }?.let { p ->
            FieldLabel("البند")
            ChipGroup<ItemRow?>(listOf(null) + p.items, p.items.find { it.id == itemId }, { it?.name ?: "بلا بند" }, { itemId = it?.id }, scrollable = true)
        }

        FieldLabel("نوع المصروف")
        ChipGroup(ExpenseKind.entries, kind, { it.label }, { kind = it })

        // Only Wages expenses pick a worker, and save drops workerId for any other kind.
        if (kind == ExpenseKind.Wages) {
            FieldLabel("الحرفي")
            val w = workers.find { it.id == workerId }
            OptionCard(w != null, { workerSheet = true }) {
                Tile(Tb.user, C.surface2, C.ink2, 36.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(w?.fullName ?: "اختر الحرفي أو أضفه", style = T.bodyB)
                    w?.trade?.let { Text(it, style = T.small, color = C.muted) }
                }
                Ic(Tb.chevronLeft, 18.dp, C.muted)
            }
        }

        Field(description, { description = it }, label = "البيان", placeholder = "مثال: أسمنت للأعمدة")
        Field(
            amount, { amount = it }, label = "المبلغ (ج.م)", keyboard = KeyboardType.Decimal, ltr = true,
            helper = data.remaining?.let { "المتبقي معك من العهدة: ${money(it)} ج.م" },
        )
        // Both values are non-null whenever over is true. For example, an amount of 1,500 against
        // 1,000 remaining notes 500 and asks how it was paid.
        if (over) {
            Note("المبلغ أكبر من المتبقي معك بـ ${money(amt!! - data.remaining!!)} ج.م. كيف دُفع الفرق؟", Tone.Warn)
            overageModes.forEach { (mode, text) ->
                OptionCard(overage == mode, { overage = mode }) {
                    Radio(overage == mode)
                    Text(text, Modifier.weight(1f), style = T.body)
                }
            }
        }
        // The vendor field is hidden for Wages, but a vendor typed earlier is still sent.
        if (kind != ExpenseKind.Wages) Field(vendor, { vendor = it }, label = "المورّد (اختياري)", placeholder = "مثال: مخازن النور")
        // The date is free text, trimmed on save, with no format check.
        Field(spentOn, { spentOn = it }, label = "تاريخ الصرف", placeholder = "YYYY-MM-DD", ltr = true, mono = true)
        Field(note, { note = it }, label = "ملاحظة (اختياري)", lines = 2)

        FieldLabel("الإيصال")
        val r = receipt
        // A local receipt shows first and gets a preview when it has one. A kept server path shows
        // only when there is no local receipt.
        when {
            r != null -> Card {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (r.preview != null) {
                        Image(r.preview.asImageBitmap(), "الإيصال", Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                    } else Tile(Tb.fileText, C.surface2, C.ink2, 56.dp)
                    Text(if (r.isPdf) "ملف PDF مرفق" else "صورة الإيصال مرفقة", Modifier.weight(1f), style = T.bodyB)
                    IconButton(Tb.trash, "إزالة الإيصال") { receipt = null }
                }
            }
            keptPath != null -> Card {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Tile(Tb.fileText, C.surface2, C.ink2, 40.dp)
                    Text("الإيصال مرفق", Modifier.weight(1f), style = T.bodyB)
                    IconButton(Tb.trash, "إزالة الإيصال") { keptPath = null }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The MIME filter passed to GetContent limits the picker to images here and to PDFs on
            // the next button.
            Button(if (r != null || keptPath != null) "صورة أخرى" else "صورة", { pick.launch("image/*") }, Modifier.weight(1f), variant = Btn.Outline, icon = Tb.camera)
            Button("ملف PDF", { pick.launch("application/pdf") }, Modifier.weight(1f), variant = Btn.Outline, icon = Tb.fileText)
        }
        Text("صورة أو PDF حتى 10 ميجابايت.", style = T.small, color = C.muted)
    }

    // Picking or adding a worker sets workerId and closes the sheet. A worker added here is also
    // appended to added so it stays in the list.
    if (workerSheet) {
        WorkerSheet(ctx, workers, workerId, onPick = { workerId = it.id; workerSheet = false }, onAdded = {
            added = added + it; workerId = it.id; workerSheet = false
        }) { workerSheet = false }
    }
    if (confirmDelete) {
        // Deleting runs in the screen's scope, and its failures are reported through deleteError
        // at the top of the form.
        Confirm(
            title = "حذف المسودة؟",
            text = "تُحذف هذه المسودة ولا يمكن استرجاعها.",
            confirm = "حذف",
            onConfirm = { scope.launch { deleteExpenseDraft(ctx, editing, deleteError) } },
            onDismiss = { confirmDelete = false },
            danger = true,
        )
    }
}

/** How the part above the custody left was paid (sent as overage mode). */
private val overageModes = listOf(
    "own_money" to "دفعت الفرق من مالي، ويُرد لي",
    "vendor_credit" to "الفرق آجل لم يُدفع بعد",
)

/**
 * Images get a preview decoded at a quarter of each side (inSampleSize 4), so a 4000×3000 photo
 * previews at 1000×750. PDFs get none, and the full bytes are kept for upload.
 */
private fun receiptOf(bytes: ByteArray, isPdf: Boolean) = Receipt(
    bytes, isPdf,
    if (isPdf) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = 4 }),
)

/**
 * Runs on the IO dispatcher. Only the resolver's application/pdf MIME type marks a PDF, and
 * everything else is treated as an image.
 */
private suspend fun readReceipt(context: Context, uri: Uri): Receipt = withContext(Dispatchers.IO) {
    // A null stream throws here, and the picker's runCatching turns that into the toast.
    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    receiptOf(bytes, context.contentResolver.getType(uri) == "application/pdf")
}

/** The office's workers to pick from, and a new one to add. */
@Composable
private fun WorkerSheet(ctx: Ctx, workers: List<Worker>, selected: String?, onPick: (Worker) -> Unit, onAdded: (Worker) -> Unit, onClose: () -> Unit) {
    // busy and error are plain state holders passed to addWorkerFromSheet. The add button shows
    // loading from busy and the note shows error.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val trade = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    Sheet(onClose, "الحرفي", "اختر من حرفيي المكتب أو أضف حرفيًا جديدًا") {
        workers.forEach { w ->
            OptionCard(w.id == selected, { onPick(w) }) {
                Radio(w.id == selected)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(w.fullName, style = T.bodyB)
                    w.trade?.let { Text(it, style = T.small, color = C.muted) }
                }
            }
        }
        // The divider separates existing workers from the add form only when there are workers.
        if (workers.isNotEmpty()) Divider()
        Text("حرفي جديد", style = T.bodyB)
        Field(name.value, { name.value = it }, label = "الاسم", placeholder = "مثال: عم سيد")
        Field(trade.value, { trade.value = it }, label = "الحرفة (اختياري)", placeholder = "مثال: نجار")
        error.value?.let { Note(it, Tone.Bad) }
        // Enabled only when the name isn't blank. The trade may stay empty.
        Button(
            "إضافة الحرفي",
            { scope.launch { addWorkerFromSheet(ctx, onAdded, busy, error, name, trade) } },
            loading = busy.value, enabled = name.value.isNotBlank(), icon = Tb.plus, fill = true,
        )
    }
}

// ── المحفوظ على الجوال ────────────────────────────────────────────────────────

@Composable
fun OutboxScreen(ctx: Ctx) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state, so the list and the count update whenever the outbox changes.
    val items by Outbox.items.collectAsState()
    var open by remember { mutableStateOf<OutboxItem?>(null) }
    var confirmRemove by remember { mutableStateOf<OutboxItem?>(null) }
    // count picks the subtitle's wording from the number of queued items.
    DetailScreen("المحفوظ على الجوال", { ctx.back() }, sub = count(items.size, "مصروف واحد", "مصروفان", "مصروفات", "مصروفًا")) {
        Page(bottom = 32.dp) {
            if (items.isEmpty()) Empty("لا شيء بانتظار الإرسال. كل ما سجّلته وصل.", card = true)
            else {
                Note("ما تسجّله بلا إنترنت يُحفظ هنا ويُرسل وحده فور عودة الاتصال. ما لم يُرسل لخطأ فيه عدّله أو أعد المحاولة.", Tone.N)
                Card(padding = 0.dp) {
                    items.forEachIndexed { i, item -> OutboxRow(item, onClick = { open = item }, divider = i < items.lastIndex) }
                }
            }
        }
    }
    open?.let { item ->
        Sheet({ open = null }, item.input.description.ifEmpty { item.input.kind.label }, "${item.projectName} · ${money(item.input.amount)} ج.م") {
            item.error?.let { Note(it, Tone.Bad) }
            Button("تعديل", { open = null; ctx.go("expense?outbox=${item.id}") }, icon = Tb.pencil, fill = true)
            // Retry is offered only for items that failed with an error. Items without one are
            // waiting to be sent.
            if (item.error != null) {
                Button("إعادة المحاولة", { open = null; scope.launch { retryOutboxItem(context, item) } }, variant = Btn.Dark, icon = Tb.refresh, fill = true)
            }
            // Closes the sheet first, then opens the removal confirmation for the same item.
            Button("حذف من الجوال", { open = null; confirmRemove = item }, variant = Btn.Outline, icon = Tb.trash, fill = true)
        }
    }
    // Removal runs in the screen's scope once confirmed. The dialog text says the item's receipt
    // is deleted with it.
    confirmRemove?.let { item ->
        Confirm(
            title = "حذف هذا المصروف؟",
            text = "يُحذف من الجوال ولن يُرسل، ومعه صورة إيصاله.",
            confirm = "حذف",
            onConfirm = { scope.launch { removeOutboxItem(item) } },
            onDismiss = { confirmRemove = null },
            danger = true,
        )
    }
}
