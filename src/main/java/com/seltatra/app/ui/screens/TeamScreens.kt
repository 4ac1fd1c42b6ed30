/*
 * Builds the office team screens: the member and client lists with the office join code, an
 * owner-only sheet for acting on one member, and the form that invites a new member. TeamScreen
 * loads the team, the clients and the join code together and keeps the tapped member in local
 * state, which opens MemberSheet. Every member action and the invite go through a rememberAction
 * run call that gets a success message and an onDone step. JoinCodeCard keeps its own copy of the
 * code so that a regenerated code replaces the shown one without reloading the list.
 */
package com.seltatra.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.seltatra.app.data.Repo
import com.seltatra.app.data.Role
import com.seltatra.app.data.TeamMember
import com.seltatra.app.data.showJoinCode
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.ageMillis
import com.seltatra.app.ui.contractLabel
import com.seltatra.app.ui.duty
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.Avatar
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.CheckBox
import com.seltatra.app.ui.kit.ChipGroup
import com.seltatra.app.ui.kit.Confirm
import com.seltatra.app.ui.kit.DetailScreen
import com.seltatra.app.ui.kit.Empty
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.FieldLabel
import com.seltatra.app.ui.kit.FormScreen
import com.seltatra.app.ui.kit.IconButton
import com.seltatra.app.ui.kit.ListRow
import com.seltatra.app.ui.kit.Loaded
import com.seltatra.app.ui.kit.LocalToast
import com.seltatra.app.ui.kit.Note
import com.seltatra.app.ui.kit.OptionCard
import com.seltatra.app.ui.kit.Page
import com.seltatra.app.ui.kit.PhoneField
import com.seltatra.app.ui.kit.Pill
import com.seltatra.app.ui.kit.Radio
import com.seltatra.app.ui.kit.Sheet
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.kit.ltr
import com.seltatra.app.ui.kit.rememberAction
import com.seltatra.app.ui.kit.rememberLoader
import com.seltatra.app.ui.label
import com.seltatra.app.ui.longDate
import com.seltatra.app.ui.normalizeEmail
import com.seltatra.app.ui.normalizePhone
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Roles an office can invite or move a member between; the owner and clients are not among them.
private val memberRoles = listOf(Role.Engineer, Role.Supervisor, Role.Accountant)

// ── الفريق ────────────────────────────────────────────────────────────────────

@Composable
fun TeamScreen(ctx: Ctx) {
    // The three Repo calls run at the same time inside coroutineScope, so the loader waits for all
    // of them. If one fails, coroutineScope cancels the others and rethrows, so the loader sees a
    // single failure rather than partial data. The Triple is destructured in the same order at the
    // Loaded call below.
    val loader = rememberLoader(ctx.office.id) {
        coroutineScope {
            val team = async { Repo.team(ctx.office.id) }
            val clients = async { Repo.clients(ctx.office.id) }
            val code = async { Repo.officeJoinCode(ctx.office.id) }
            Triple(team.await(), clients.await(), code.await())
        }
    }
    // Holds the member whose sheet is open, with null meaning no sheet. It is set only from a
    // row's onClick, which exists only when the viewer is the owner and the row is not the owner's
    // own role.
    var open by remember { mutableStateOf<TeamMember?>(null) }
    DetailScreen("الفريق", { ctx.back() }, sub = ctx.office.name, action = {
        IconButton(Tb.userPlus, "دعوة عضو") { ctx.go("team-new") }
    }) {
        // Runs the content only once the loader holds data, and gives it the team, clients and
        // code in the Triple's order.
        Loaded(loader) { (team, clients, code) ->
            Page(refreshing = loader.refreshing, onRefresh = { loader.load(pull = true) }, bottom = 32.dp) {
                JoinCodeCard(ctx, code)
                Text("أعضاء المكتب", style = T.h3)
                Card(padding = 0.dp) {
                    // The subtitle is the role label followed by each linked project's name, with
                    // manager links marked. For example, role label R with projects A (manager)
                    // and B gives "R · A (مدير) · B". Links whose project is null are dropped by
                    // mapNotNull. Every row except the last draws a divider.
                    team.forEachIndexed { i, m ->
                        ListRow(
                            title = m.fullName,
                            sub = (listOf(m.role.label) + m.projects.mapNotNull { p ->
                                p.project?.name?.let { if (p.isManager) "$it (مدير)" else it }
                            }).joinToString(" · "),
                            lead = { Avatar(m.fullName, false, 40.dp) },
                            trail = { memberPill(m)?.let { (text, tone) -> Pill(text, tone) } },
                            onClick = if (ctx.owner && m.role != Role.Owner) ({ open = m }) else null,
                            divider = i < team.lastIndex,
                        )
                    }
                }
                Button("دعوة عضو جديد", { ctx.go("team-new") }, variant = Btn.Dark, icon = Tb.userPlus, fill = true)
                Text("العملاء", style = T.h3)
                if (clients.isEmpty()) Empty("يُضاف العميل مع مشروعه الجديد.", card = true)
                else Card(padding = 0.dp) {
                    // Each client's subtitle lists their projects with the contract label built
                    // from the contract type, supervision percent and fee. The pill follows the
                    // client's membership status: active and invited each get a pill, and any
                    // other status or no membership shows none.
                    clients.forEachIndexed { i, c ->
                        ListRow(
                            title = c.fullName,
                            sub = c.projects.joinToString(" · ") { "${it.name} (${contractLabel(it.contract, it.supervisionPercent, it.supervisionFee)})" },
                            lead = { Tile(Tb.user, C.surface2, C.ink2) },
                            trail = {
                                when (c.membership?.status) {
                                    "active" -> Pill("يرى حسابه", Tone.Ok)
                                    "invited" -> Pill("بانتظار القبول", Tone.Warn)
                                }
                            },
                            divider = i < clients.lastIndex,
                        )
                    }
                }
            }
        }
    }
    // Placed outside DetailScreen so the sheet draws over the whole screen. Closing it clears
    // open, which removes the sheet from composition.
    open?.let { MemberSheet(it) { open = null } }
}

/** The status shown next to a member; none for an active one. */
private fun memberPill(m: TeamMember): Pair<String, Tone>? = when (m.status) {
    // A positive age means the invitation's end date has passed.
    "invited" -> if (ageMillis(m.inviteExpiresAt) > 0) "انتهت الدعوة" to Tone.Bad else "بانتظار القبول" to Tone.Warn
    "disabled" -> "موقوف" to Tone.Bad
    else -> null
}

/** The office's join code: shown, shared as a link, and replaced by a new one. */
@Composable
private fun JoinCodeCard(ctx: Ctx, initial: String) {
    val context = LocalContext.current
    val toast = LocalToast.current
    val scope = rememberCoroutineScope()
    // Keyed on initial so that a reload bringing a different code replaces the local copy. Between
    // reloads, only regeneration changes it.
    val code = remember(initial) { mutableStateOf(initial) }
    // Kept as MutableState objects rather than delegated vars because joinCodeRegenerate receives
    // the holders themselves. This lets it update busy and code from its coroutine.
    val busy = remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    Card {
        Text("كود الانضمام", style = T.smallB, color = C.muted)
        Text(ltr(showJoinCode(code.value)), style = T.display)
        Text("من يكتب هذا الكود في «انضم لمكتبك» ينضم إلى ${ctx.office.name} بالدور الذي يختاره.", style = T.small, color = C.ink2)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button("مشاركة الرابط", {
                // The message shows the code in its display form, while inviteUrl is given the raw
                // stored value.
                val text = "انضم إلى ${ctx.office.name} على معمار بالكود ${showJoinCode(code.value)}\n${Repo.inviteUrl(code.value)}"
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                // Wrapping in a chooser makes the system list every app that accepts plain text,
                // titled with the share caption.
                context.startActivity(Intent.createChooser(send, "مشاركة كود الانضمام"))
            }, Modifier.weight(1f), variant = Btn.Dark, icon = Tb.share)
            Button("كود جديد", { confirm = true }, Modifier.weight(1f), variant = Btn.Outline, icon = Tb.refresh, loading = busy.value)
        }
    }
    // Regeneration starts only from the dialog's confirm. It runs in rememberCoroutineScope, so it
    // is cancelled if the card leaves composition.
    if (confirm) {
        Confirm(
            title = "تغيير كود الانضمام؟",
            text = "يتوقف الكود الحالي عن العمل، ومن لم ينضم بعد يحتاج الكود الجديد.",
            confirm = "كود جديد",
            onConfirm = { scope.launch { joinCodeRegenerate(ctx, toast, busy, code) } },
            onDismiss = { confirm = false },
        )
    }
}

/** One member's sheet: role, disable / enable, or the pending invitation. */
@Composable
private fun MemberSheet(m: TeamMember, onClose: () -> Unit) {
    // One action serves every button in the sheet, so while one request runs its busy flag shows
    // loading or disables the others.
    val action = rememberAction()
    var confirmOff by remember { mutableStateOf(false) }
    // The subtitle is the role label, plus the e-mail in left-to-right form when the member has
    // one.
    Sheet(onClose, m.fullName, listOfNotNull(m.role.label, m.email?.let { ltr(it) }).joinToString(" · ")) {
        when (m.status) {
            "invited" -> {
                // The note appears only when an expiry is recorded. A positive age means the date
                // has passed and the text asks to resend; otherwise it shows the date until which
                // the invitation holds.
                m.inviteExpiresAt?.let {
                    Note(if (ageMillis(it) > 0) "انتهت صلاحية الدعوة. أعد إرسالها." else "الدعوة صالحة حتى ${longDate(it)}.", Tone.N)
                }
                Button(
                    "إعادة إرسال الدعوة",
                    { action.run("أُعيد إرسال الدعوة.", onDone = { closeAfterResend(onClose) }) { resendMemberInvite(m) } },
                    loading = action.busy, icon = Tb.send, fill = true,
                )
                // Disabled rather than shown loading, so only the resend button shows the spinner.
                Button(
                    "إلغاء الدعوة",
                    { action.run("أُلغيت الدعوة.", onDone = { closeMemberSheet(onClose) }) { cancelMemberInvite(m) } },
                    variant = Btn.Outline, enabled = !action.busy, fill = true,
                )
            }
            "disabled" -> {
                Note("الحساب موقوف: لا يدخل إلى المكتب حتى تعيد تفعيله.", Tone.Warn)
                Button(
                    "إعادة التفعيل",
                    { action.run("أُعيد تفعيل الحساب.", onDone = { closeAfterActivate(onClose) }) { activateMember(m) } },
                    loading = action.busy, fill = true,
                )
            }
            else -> {
                FieldLabel("الدور")
                // Tapping the chip of the current role does nothing. Any other role from
                // memberRoles starts the change, and the sheet closes through onDone once it
                // succeeds.
                ChipGroup(memberRoles, m.role, { it.label }, { r ->
                    if (r != m.role) action.run("تغيّر الدور إلى ${r.label}.", onDone = { closeAfterRoleChange(onClose) }) { changeMemberRole(m, r) }
                })
                Text(m.role.duty, style = T.small, color = C.muted)
                // Opens a confirmation first; the account is only disabled from that dialog's
                // confirm.
                Button("إيقاف الحساب", { confirmOff = true }, variant = Btn.Danger, loading = action.busy, fill = true)
            }
        }
    }
    // Shares the sheet's action, so its busy state also shows on the sheet's buttons.
    if (confirmOff) {
        Confirm(
            title = "إيقاف حساب ${m.fullName}؟",
            text = "لن يستطيع الدخول إلى المكتب حتى تعيد تفعيله.",
            confirm = "إيقاف",
            onConfirm = { action.run("أُوقف الحساب.", onDone = { closeMemberSheet(onClose) }) { deactivateMember(m) } },
            onDismiss = { confirmOff = false },
            danger = true,
        )
    }
}

// ── دعوة عضو ──────────────────────────────────────────────────────────────────

@Composable
fun AddMemberScreen(ctx: Ctx) {
    // Name, role and projects are MutableState holders because addMemberInvite receives them as
    // holders. Email and phone are plain delegated strings and are passed as values.
    val name = remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    val role = remember { mutableStateOf(Role.Engineer) }
    val projects = remember { mutableStateOf(setOf<String>()) }
    val choices = rememberLoader(ctx.office.id) { Repo.activeProjects(ctx.office.id) }
    val action = rememberAction()
    FormScreen("دعوة عضو", { ctx.back() }, sub = ctx.office.name, footer = {
        action.error?.let { Note(it, Tone.Bad) }
        Button("إرسال الدعوة", {
            action.run("أُرسلت الدعوة.", onDone = { addMemberGoBack(ctx) }) {
                addMemberInvite(ctx, normalizeEmail(email) ?: email.trim(), normalizePhone(phone) ?: phone.trim(), name, role, projects)
            }
        }, loading = action.busy, icon = Tb.send, fill = true)
    }) {
        Field(name.value, { name.value = it }, label = "الاسم", placeholder = "مثال: م. أحمد سامي")
        Field(email, { email = it }, label = "الإيميل", placeholder = "name@example.com", keyboard = KeyboardType.Email, ltr = true, helper = "تصله الدعوة على هذا الإيميل، ويدخل به.")
        PhoneField(phone, { phone = it }, label = "رقم الجوال", placeholder = "111 222 3344")
        FieldLabel("الدور")
        // Offers only the roles in memberRoles, with Engineer preselected.
        memberRoles.forEach { r ->
            OptionCard(role.value == r, { role.value = r }) {
                Radio(role.value == r)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(r.label, style = T.bodyB)
                    Text(r.duty, style = T.small, color = C.muted)
                }
            }
        }
        // An accountant sees every project, so none are chosen for one.
        if (role.value != Role.Accountant) {
            FieldLabel("المشاريع")
            Loaded(choices) { list ->
                if (list.isEmpty()) Empty("لا توجد مشاريع جارية بعد؛ تضيفه إليها لاحقًا.", card = true)
                list.forEach { p ->
                    val on = p.id in projects.value
                    // Tapping a project toggles its id in the chosen set by replacing the set.
                    // Assigning a new set is what lets Compose see the change and redraw.
                    OptionCard(on, { projects.value = if (on) projects.value - p.id else projects.value + p.id }) {
                        CheckBox(on)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(p.name, style = T.bodyB)
                            p.client?.let { Text(it.fullName, style = T.small, color = C.muted) }
                        }
                    }
                }
            }
        }
    }
}
