package com.seltatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seltatra.app.data.AppLock
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Outbox
import com.seltatra.app.data.Repo
import com.seltatra.app.data.effectivePlan
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.count
import com.seltatra.app.ui.enableLock
import com.seltatra.app.ui.governorates
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.Avatar
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.CheckBox
import com.seltatra.app.ui.kit.ChipGroup
import com.seltatra.app.ui.kit.Confirm
import com.seltatra.app.ui.kit.CountBadge
import com.seltatra.app.ui.kit.DetailScreen
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.FieldLabel
import com.seltatra.app.ui.kit.FormScreen
import com.seltatra.app.ui.kit.Ic
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.ListRow
import com.seltatra.app.ui.kit.Loaded
import com.seltatra.app.ui.kit.LocalToast
import com.seltatra.app.ui.kit.Mascot
import com.seltatra.app.ui.kit.Note
import com.seltatra.app.ui.kit.Page
import com.seltatra.app.ui.kit.Pill
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.kit.ltr
import com.seltatra.app.ui.kit.rememberAction
import com.seltatra.app.ui.kit.rememberLoader
import com.seltatra.app.ui.label
import com.seltatra.app.ui.longDate
import com.seltatra.app.ui.num
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.launch

// ── إعدادات المكتب ────────────────────────────────────────────────────────────

/** After each settings save the session is reloaded, so ctx.office carries the saved values. */
internal fun settingsScreenAfter() = AppSession.refresh()

@Composable
fun SettingsScreen(ctx: Ctx) {
    val office = ctx.office
    val name = remember { mutableStateOf(office.name) }
    val gov = remember { mutableStateOf(office.governorate ?: governorates.first()) }
    val petty = remember { mutableStateOf(num(office.pettyAutoLimit)) }
    val accountant = remember { mutableStateOf(num(office.accountantLimit)) }
    val custody = remember { mutableStateOf(num(office.custodyLimit)) }
    val opening = remember { mutableStateOf(num(office.openingBalance)) }
    val saveOffice = rememberAction()
    val saveLimits = rememberAction()
    val saveBalance = rememberAction()
    DetailScreen("إعدادات المكتب", { ctx.back() }, sub = office.name) {
        Page(bottom = 32.dp) {
            Card {
                Text("بيانات المكتب", style = T.h3)
                Field(name.value, { name.value = it }, label = "اسم المكتب")
                FieldLabel("المحافظة")
                ChipGroup(governorates, gov.value, { it }, { gov.value = it })
                Button(
                    "حفظ البيانات",
                    { saveOffice.run("حُفظت بيانات المكتب.", onDone = { afterOfficeSave() }) { updateOfficeSettings(ctx.office, name, gov) } },
                    loading = saveOffice.busy, fill = true,
                )
            }
            Card {
                Text("حدود الصرف (ج.م)", style = T.h3)
                Field(petty.value, { petty.value = it }, label = "النثريات المقبولة تلقائيًا حتى", keyboard = KeyboardType.Decimal, ltr = true,
                    helper = "النثريات حتى هذا المبلغ تُقبل دون مراجعة.")
                Field(accountant.value, { accountant.value = it }, label = "حد موافقة المحاسب", keyboard = KeyboardType.Decimal, ltr = true,
                    helper = "المصروف الأكبر منه يصل إليك لتوافق عليه.")
                Field(custody.value, { custody.value = it }, label = "حد العهدة", keyboard = KeyboardType.Decimal, ltr = true,
                    helper = "العهدة الأكبر منه تنتظر موافقتك قبل صرفها.")
                Button(
                    "حفظ الحدود",
                    { saveLimits.run("حُفظت حدود الصرف.", onDone = { afterLimitsSave() }) { updateOfficeLimits(ctx.office, petty, accountant, custody) } },
                    loading = saveLimits.busy, fill = true,
                )
            }
            Card {
                Text("رصيد الخزينة الافتتاحي", style = T.h3)
                Text("ما كان في خزينة المكتب يوم بدأ التسجيل في معمار.", style = T.small, color = C.ink2)
                Field(opening.value, { opening.value = it }, label = "المبلغ (ج.م)", keyboard = KeyboardType.Decimal, ltr = true,
                    helper = office.openingSetAt?.let { "سُجّل في ${longDate(it)}" })
                Button(
                    "حفظ الرصيد",
                    { saveBalance.run("حُفظ الرصيد الافتتاحي.", onDone = { afterBalanceSave() }) { updateOpeningBalance(ctx.office, opening) } },
                    loading = saveBalance.busy, fill = true,
                )
            }
            Card {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("باقة المكتب", style = T.bodyB)
                    val plan = office.effectivePlan()
                    Text(if (plan == "free") "المجانية" else "$plan · حتى ${longDate(office.planUntil)}", style = T.body, color = C.ink2)
                }
            }
        }
    }
}

// ── حسابي ─────────────────────────────────────────────────────────────────────

@Composable
fun AccountScreen(ctx: Ctx) {
    val session by AppSession.state.collectAsState()
    val queued by Outbox.items.collectAsState()
    val context = LocalContext.current
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    var lockOn by remember { mutableStateOf(AppLock.enabled) }
    var signOut by remember { mutableStateOf(false) }
    val chevron: @Composable () -> Unit = { Ic(Tb.chevronLeft, 18.dp, C.muted) }
    DetailScreen("حسابي", { ctx.back() }) {
        Page(bottom = 32.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(ctx.me.fullName, true, 56.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(ctx.me.fullName, style = T.h3)
                    session.email?.let { Text(ltr(it), style = T.small, color = C.ink2) }
                    Text("${ctx.me.role.label} · ${ctx.office.name}", style = T.small, color = C.muted)
                }
            }
            if (ctx.invites.isNotEmpty()) {
                Bullet(count(ctx.invites.size, "لديك دعوة للانضمام إلى مكتب", "لديك دعوتان للانضمام", "دعوات للانضمام", "دعوة للانضمام"), Tone.Acc, Tb.mail) { ctx.go("invites") }
            }
            if (ctx.offices.size > 1) {
                Text("مكاتبك", style = T.h3)
                Card(padding = 0.dp) {
                    ctx.offices.forEachIndexed { i, m ->
                        val current = m.officeId == ctx.office.id
                        ListRow(
                            title = m.officeName,
                            sub = m.role.label,
                            lead = { Tile(Tb.building) },
                            trail = { if (current) Pill("الحالي", Tone.Ok, Tb.check) },
                            onClick = if (current) null else ({ AppSession.chooseOffice(m.officeId) }),
                            divider = i < ctx.offices.lastIndex,
                        )
                    }
                }
            }
            Card(padding = 0.dp) {
                ListRow("الانضمام إلى مكتب آخر", "بالكود الذي يرسله صاحب المكتب", lead = { Tile(Tb.userPlus) }, trail = { chevron() }, onClick = { ctx.go("join") })
                ListRow(
                    "المحفوظ على الجوال",
                    if (queued.isEmpty()) "لا شيء بانتظار الإرسال" else count(queued.size, "مصروف واحد", "مصروفان", "مصروفات", "مصروفًا") + " بانتظار الإرسال",
                    lead = { Tile(Tb.cloudUpload) },
                    trail = { if (queued.isNotEmpty()) CountBadge(queued.size) else chevron() },
                    onClick = { ctx.go("outbox") },
                )
                if (ctx.owner) {
                    ListRow("الفريق", "الأعضاء والدعوات وكود الانضمام", lead = { Tile(Tb.users) }, trail = { chevron() }, onClick = { ctx.go("team") })
                    ListRow("إعدادات المكتب", "البيانات وحدود الصرف والرصيد الافتتاحي", lead = { Tile(Tb.settings) }, trail = { chevron() }, onClick = { ctx.go("settings") })
                }
                // Shown where the device can lock, and always while on, so it can be turned off.
                if (lockOn || AppLock.available(context)) {
                    ListRow(
                        "الفتح بالبصمة أو الوجه",
                        "يُطلب عند فتح معمار",
                        lead = { Tile(Tb.fingerprint) },
                        trail = { CheckBox(lockOn) },
                        onClick = {
                            if (lockOn) { AppLock.enabled = false; lockOn = false }
                            else enableLock(context, toast) { lockOn = it }
                        },
                        divider = false,
                    )
                }
            }
            Card(padding = 0.dp) {
                ListRow("شروط الاستخدام", null, lead = { Tile(Tb.fileText) }, trail = { chevron() }, onClick = { ctx.go("legal/terms") })
                ListRow("سياسة الخصوصية", null, lead = { Tile(Tb.lock) }, trail = { chevron() }, onClick = { ctx.go("legal/privacy") }, divider = false)
            }
            Button("تسجيل الخروج", { signOut = true }, variant = Btn.Outline, icon = Tb.logout, fill = true)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                LinkText("حذف الحساب", { ctx.go("account-delete") }, color = C.bad)
            }
        }
    }
    if (signOut) {
        Confirm(
            title = "تسجيل الخروج؟",
            text = "تدخل مرة أخرى برمز يصل إلى إيميلك.",
            confirm = "خروج",
            onConfirm = { scope.launch { signOutFromAccount() } },
            onDismiss = { signOut = false },
        )
    }
}

// ── حذف الحساب ────────────────────────────────────────────────────────────────

@Composable
fun DeleteAccountScreen(ctx: Ctx) {
    val preview = rememberLoader { Repo.deletionPreview() }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    FormScreen("حذف الحساب", { ctx.back() }, footer = {
        error.value?.let { Note(it, Tone.Bad) }
        Button("حذف حسابي نهائيًا", { confirm = true }, variant = Btn.Danger, loading = busy.value, enabled = preview.data != null, fill = true)
    }) {
        Loaded(preview) { p ->
            Text("يُحذف حسابك من معمار ولا يمكن استرجاعه.", style = T.h3)
            if (p.owned.isNotEmpty()) {
                Text("المكاتب التي تملكها تُحذف معه، بأعضائها ومشاريعها وكل حساباتها:", style = T.body, color = C.ink2)
                Card(padding = 0.dp) {
                    p.owned.forEachIndexed { i, o ->
                        ListRow(
                            title = o.name,
                            sub = count(o.members, "عضو واحد", "عضوان", "أعضاء", "عضوًا") + " · " + count(o.projects, "مشروع واحد", "مشروعان", "مشاريع", "مشروعًا"),
                            lead = { Tile(Tb.building, C.badBg, C.bad) },
                            trail = {},
                            divider = i < p.owned.lastIndex,
                        )
                    }
                }
            }
            if (p.memberOf > 0) {
                Note("وتخرج من " + count(p.memberOf, "مكتب آخر أنت عضو فيه.", "مكتبين آخرين أنت عضو فيهما.", "مكاتب أخرى أنت عضو فيها.", "مكتبًا آخر أنت عضو فيها."), Tone.Warn)
            }
        }
    }
    if (confirm) {
        Confirm(
            title = "حذف الحساب نهائيًا؟",
            text = "لا يمكن التراجع عن الحذف.",
            confirm = "حذف",
            onConfirm = { scope.launch { deleteAccount(busy, error) } },
            onDismiss = { confirm = false },
            danger = true,
        )
    }
}

// ── المساعد ───────────────────────────────────────────────────────────────────

@Composable
fun AssistantSoonScreen(ctx: Ctx) {
    DetailScreen("المساعد", { ctx.back() }) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Mascot(140.dp)
            Pill("قريبًا", Tone.Acc, Tb.sparkles)
            Text("مساعد معمار", style = T.title, textAlign = TextAlign.Center)
            Text("نجهّز لك مساعدًا يجيب عن أسئلتك عن مشاريعك وعهدتك ومصروفاتك. سيصلك في تحديث قادم.", style = T.body, color = C.ink2, textAlign = TextAlign.Center)
            Button("رجوع", { ctx.back() }, variant = Btn.Outline)
        }
    }
}
