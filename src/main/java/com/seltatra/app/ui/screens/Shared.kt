/*
 * Shared pieces that screens use to show money records and activity: list rows for saved expenses
 * and for submissions still queued offline, a card where a custody holder confirms or disputes a
 * grant, a sentence builder for audit entries, and a tinted notice row. Both row kinds fill the
 * kit's ListRow with a title, a subtitle, a leading tile, an amount with a status pill in the
 * trailing slot, and an optional red second line. The grant card keeps a local flag that opens the
 * dispute sheet. Card and sheet both send their work through the caller's Action, whose busy state
 * shows as button spinners. The audit builder reads values out of JSON details and shows the raw
 * action key for any key it does not know.
 */
package com.seltatra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seltatra.app.data.AuditRow
import com.seltatra.app.data.ExpenseRow
import com.seltatra.app.data.ExpenseStatus
import com.seltatra.app.data.GrantRow
import com.seltatra.app.data.OutboxItem
import com.seltatra.app.data.PayMethod
import com.seltatra.app.data.Role
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.label
import com.seltatra.app.ui.short
import com.seltatra.app.ui.money
import com.seltatra.app.ui.ago
import com.seltatra.app.ui.shortDate
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.Action
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Sheet
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.Ic
import com.seltatra.app.ui.kit.KindTile
import com.seltatra.app.ui.kit.ListRow
import com.seltatra.app.ui.kit.Money
import com.seltatra.app.ui.kit.Pill
import com.seltatra.app.ui.kit.StatusPill
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.kit.kindIcon
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

// ── مكوّنات مشتركة للشاشات ───────────────────────────────────────────────────

// طرق صرف العهدة، ثم طرق السداد ومعها الشيك.
val giveMethods = listOf(PayMethod.Cash, PayMethod.Bank, PayMethod.Instapay, PayMethod.Wallet)
/**
 * Check comes last and appears only in payMethods, so a check can be used to pay but is never
 * offered when handing out custody.
 */
val payMethods = giveMethods + PayMethod.Check

/**
 * The worker suffix is added only when worker is true and the expense has a worker, so "kind ·
 * description" is the shortest title; ExpenseItem relies on the default of true.
 */
fun expenseTitle(e: ExpenseRow, worker: Boolean = true): String =
    e.kind.short + " · ${e.description}" + (if (worker) e.worker?.let { " · ${it.fullName}" } ?: "" else "")

/** سطر مصروف في القوائم. */
@Composable
fun ExpenseItem(e: ExpenseRow, sub: String? = null, onClick: (() -> Unit)? = null, divider: Boolean = true, showReason: Boolean = true) {
    // When sub is null, the subtitle is built from the project name and the short date, leaving
    // out a null project or an empty date. For example, project "A" with no date gives just "A",
    // and both missing give an empty line.
    ListRow(
        title = expenseTitle(e),
        sub = sub ?: listOfNotNull(e.project?.name, shortDate(e.spentOn).takeIf { it.isNotEmpty() }).joinToString(" · "),
        lead = { KindTile(e.kind) },
        trail = {
            Money(e.amount)
            StatusPill(e.status, e.autoAccepted)
        },
        sub2 = {
            if (showReason && e.status == ExpenseStatus.Rejected && e.rejectReason != null) {
                // Shown only when showReason is set, the status is Rejected and a reason exists. A
                // note, if present, follows the reason after ". ".
                Text(e.rejectReason + (e.rejectNote?.let { ". $it" } ?: ""), style = T.small, color = C.bad)
            }
        },
        onClick = onClick,
        divider = divider,
    )
}

/**
 * Draws a submission saved locally but not yet sent. Every field comes from item.input rather than
 * a server row, and a non-null error switches the pill to the bad tone, the alert icon and the
 * "not sent" label, and prints the error underneath.
 */
@Composable
fun OutboxRow(item: OutboxItem, onClick: (() -> Unit)? = null, divider: Boolean = true) {
    ListRow(
        title = "${item.input.kind.short} · ${item.input.description}" +
            (item.workerName?.let { " · $it" } ?: ""),
        sub = "${item.projectName} · ${ago(item.createdAt)}",
        lead = { Tile(kindIcon(item.input.kind), C.surface2, C.ink2) },
        trail = {
            Money(item.input.amount)
            val tone = if (item.error != null) Tone.Bad else Tone.Ok
            Pill(
                text = if (item.error != null) "لم يُرسل" else "بانتظار الإنترنت",
                tone = tone,
                icon = if (item.error != null) Tb.alertTriangle else Tb.cloudUpload,
            )
        },
        sub2 = {
            item.error?.let { Text(it, style = T.small, color = C.bad) }
        },
        onClick = onClick,
        divider = divider,
    )
}

/** بطاقة عهدة تنتظر «تأكيد الاستلام» من صاحبها. */
@Composable
fun ConfirmGrantCard(g: GrantRow, action: Action) {
    // Whether the dispute sheet is open lives only in this composition, so it resets when the card
    // leaves the screen.
    val dispute = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.accentSoft).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Tile(Tb.wallet, C.surface, C.ink, 40.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // If the grant has no giver, the office is named as the sender instead.
                Text(
                    "${g.giver?.fullName ?: "المكتب"} صرف لك عهدة ${money(g.amount)} ج.م ${g.method.label} ${ago(g.createdAt)}",
                    style = T.bodyB,
                )
                Text(
                    "أكّد استلامها لتُحسب في «المتبقي معك».${g.purpose?.let { " الغرض: $it" } ?: ""}",
                    style = T.small, color = C.ink2,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The success message and the confirmGrant block go to action.run. Because loading
            // follows action.busy, both this card and any other user of the same Action show the
            // spinner together.
            Button(
                "تأكيد الاستلام",
                { action.run("أُكّد استلام العهدة.") { confirmGrant(g) } },
                Modifier.weight(1f), icon = Tb.check, loading = action.busy, fill = true,
            )
            // This button only raises the flag; nothing is sent until the user submits from the
            // sheet.
            Button("لم أستلمها", { dispute.value = true }, Modifier.weight(1f), variant = Btn.Outline, fill = true)
        }
    }
    // The sheet is composed after the card's Column rather than inside it, and its close callback
    // clears the flag so the sheet goes away.
    if (dispute.value) DisputeSheet(g, action) { dispute.value = false }
}

/** ورقة الإفادة بعدم استلام العهدة. */
@Composable
fun DisputeSheet(g: GrantRow, action: Action, onClose: () -> Unit) {
    // The text starts empty, which keeps the send button disabled until something other than
    // whitespace is typed.
    val reason = remember { mutableStateOf("") }
    Sheet(onClose, "لم أستلم هذه العهدة", "${money(g.amount)} ج.م من ${g.giver?.fullName ?: "المكتب"}") {
        Field(reason.value, { reason.value = it }, label = "ماذا حدث؟", placeholder = "مثال: لم يصل التحويل حتى الآن",
            helper = "تصل ملاحظتك إلى من صرف العهدة، ولا تُحسب عليك حتى تُحل.", lines = 3)
        // The sheet closes only through onDone, which runs disputeSheetClose(onClose) after the
        // block passed to action.run, so the typed reason stays visible while the request is in
        // flight.
        Button(
            "إرسال",
            { action.run("أُرسلت ملاحظتك.", onDone = { disputeSheetClose(onClose) }) { disputeSheetSubmit(g, reason) } },
            Modifier.fillMaxWidth(), variant = Btn.Danger, loading = action.busy, enabled = reason.value.isNotBlank(),
        )
    }
}

/** جملة بالعربية لكل حركة في السجل؛ الحركة غير المعروفة تُعرض كما هي. */
fun describe(a: AuditRow): String {
    val d = a.details
    // This gives an empty string when the key is missing or holds an object or array, so a
    // sentence never shows "null".
    fun s(k: String) = (d[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
    // The key is read as a number from a single primitive or, for an array, from its last element;
    // anything unreadable becomes 0.0 before formatting. For example, [500, 750] is formatted from
    // 750.
    fun m(k: String): String {
        // A missing key returns the literal "0" without going through money().
        val el = d[k] ?: return "0"
        // قيمة مفردة، أو آخر عنصر في مصفوفة القيم
        val v = (el as? JsonPrimitive)?.doubleOrNull
            ?: runCatching { el.jsonArray.last().jsonPrimitive.doubleOrNull }.getOrNull()
        return money(v ?: 0.0)
    }
    // The first letter is uppercased so that a stored lowercase name can match an enum constant
    // spelled with a leading capital. A name that matches nothing makes valueOf throw, and that
    // turns into an empty label.
    fun role(k: String) = runCatching { Role.valueOf(s(k).replaceFirstChar { it.uppercase() }).label }.getOrDefault("")
    // Unknown keys fall through to else and are shown as the raw action string, so new server
    // actions still show up.
    return when (a.action) {
        "custody.confirmed" -> "أكّد استلام عهدة ${m("amount")}"
        "custody.disputed" -> "أفاد بأنه لم يستلم عهدة ${m("amount")}"
        "custody.given" -> "صرف عهدة ${m("amount")} لـ ${s("to")}"
        "office.limits" -> "عدّل حدود الصرف"
        "custody.refused" -> "رفض عهدة ${m("amount")}"
        "item.reopened" -> "أعاد فتح بند ${s("item")} · ${s("project")}"
        "expense.submitted" -> "سجّل مصروف ${m("amount")} · ${s("description")}"
        "member.reinvited" -> "أعاد إرسال دعوة ${s("name")}"
        "office.updated" -> "عدّل بيانات المكتب"
        "custody.approved" -> "وافق على عهدة ${m("amount")}"
        "expense.accepted" -> "قبل مصروف ${m("amount")} · ${s("description")}"
        "worker.added" -> "أضاف الحرفي ${s("name")}"
        "expense.direct" -> "سجّل مصروفًا مباشرًا ${m("amount")} · ${s("description")}"
        "project.created" -> "أنشأ مشروع ${s("name")}"
        "custody.cancelled" -> "ألغى عهدة ${m("amount")}"
        "expense.resubmitted" -> "عدّل مصروف ${s("description")} وأعاد إرساله"
        "expense.auto_accepted" -> "سجّل نثريات ${m("amount")} وقُبلت تلقائيًا"
        "member.invite_cancelled" -> "ألغى دعوة ${s("name")}"
        "office.created" -> "أنشأ مكتب ${s("name")}"
        "expense.drafted" -> "حفظ مسودة مصروف ${m("amount")}"
        "expense.forwarded" -> "أرسل مصروف ${m("amount")} إلى صاحب المكتب"
        "member.invited" -> "دعا ${s("name")} (${role("role")})"
        "member.disabled" -> "أوقف حساب ${s("name")}"
        "expense.rejected" -> "رفض مصروف ${m("amount")} · ${s("description")}"
        "member.declined" -> "اعتذر عن الدعوة"
        "expense.returned" -> "أعاد مصروف ${m("amount")} إلى المحاسب"
        "payment.recorded" -> "سجّل دفعة عميل ${m("amount")} · ${s("project")}"
        "project.team" -> "عدّل فريق ${s("name")}"
        "item.added" -> "أضاف بند ${s("item")} · ${s("project")}"
        "member.enabled" -> "أعاد تفعيل ${s("name")}"
        "custody.returned" -> "استلم رد عهدة ${m("amount")} من ${s("from")}"
        "treasury.opening" -> "سجّل رصيد الخزينة الافتتاحي ${m("amount")}"
        "item.done" -> "أنهى بند ${s("item")} · ${s("project")}"
        "member.joined" -> "انضم إلى المكتب (${role("role")})"
        else -> a.action
    }
}

/** سطر تنبيهي مدمج — يصبح زرًا حين يقود إلى شيء. */
@Composable
fun Bullet(text: String, tone: Tone, icon: ImageVector, onClick: (() -> Unit)? = null) {
    // Any tone not listed here, such as a neutral one, gets the surface2 background.
    val bg = when (tone) { Tone.Bad -> C.badBg; Tone.Warn -> C.warnBg; Tone.Ok -> C.okBg; Tone.Acc -> C.accentSoft; else -> C.surface2 }
    // Acc has no foreground case of its own, so it uses ink on its soft accent background.
    val fg = when (tone) { Tone.Bad -> C.bad; Tone.Warn -> C.warn; Tone.Ok -> C.ok; else -> C.ink }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg)
            .then(if (onClick != null) Modifier.clickableRow(onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ic(icon, 20.dp, fg)
        Text(text, Modifier.weight(1f), style = T.small.copy(fontSize = 14.sp), color = fg)
        // The chevron appears only on tappable rows, so it signals navigation.
        if (onClick != null) Ic(Tb.chevronLeft, 18.dp, fg)
    }
}

/**
 * In Bullet this is applied after clip and background but before padding, which makes the padded
 * area tappable and keeps the press ripple inside the rounded corners.
 */
fun Modifier.clickableRow(onClick: () -> Unit): Modifier = this.clickable(onClick = onClick)
