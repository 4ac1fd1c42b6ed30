package com.seltatra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltatra.app.data.Invite
import com.seltatra.app.data.Membership
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.label
import com.seltatra.app.ui.longDate
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.Divider
import com.seltatra.app.ui.kit.Ic
import com.seltatra.app.ui.kit.IconButton
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.Loading
import com.seltatra.app.ui.kit.Mascot
import com.seltatra.app.ui.kit.Note
import com.seltatra.app.ui.kit.ltr
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.launch

// Invite screen: loads the selected invitation and offers to accept it, decline it
// or step to the next pending invitation.
@Composable
fun InviteScreen(invites: List<Membership>, onBack: (() -> Unit)?, onLegal: (String) -> Unit, onNone: () -> Unit) {
    var idx by remember { mutableIntStateOf(0) }
    val m = invites.getOrNull(idx)
    var invite by remember(m) { mutableStateOf<Invite?>(null) }
    var error by remember(m) { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(m) {
        if (m == null) return@LaunchedEffect
        try { invite = Repo.inviteDetails(m.membershipId) } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; error = e.errorText() }
    }
    if (m == null) { LaunchedEffect(Unit) { onNone() }; return }

    Column(Modifier.fillMaxSize().background(C.surface).navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (onBack != null) Row(Modifier.statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.Top) { IconButton(Tb.chevronRight, "رجوع", onBack) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Mascot(150.dp) }
            if (error != null) {
                Note(error!!, Tone.Bad)
            } else if (invite == null) Loading()
            else {
                val inv = invite!!
                Text("دعوة للانضمام", color = C.muted, style = T.smallB)
                Text("${inv.invitedBy ?: "صاحب المكتب"} دعاك للانضمام إلى ${inv.officeName}", style = T.title)
                Text("أهلًا ${inv.fullName}، أُضيف إيميلك إلى فريق المكتب. راجع التفاصيل ثم انضم.", color = C.ink2, style = T.body)
                Card(padding = 0.dp) {
                    val rows = listOf("الدور" to ((inv.role.label)), "المشاريع" to (inv.projects.joinToString(" · ").ifEmpty { "—" }), "الإيميل" to inv.email.ltr())
                    rows.forEachIndexed { i, (k, v) ->
                        if (i > 0) Divider()
                        Row(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(k, color = C.muted, style = T.small)
                            Text(v, style = T.bodyB, textAlign = TextAlign.End, modifier = Modifier.padding(start = 12.dp))
                        }
                    }
                }
                duties[inv.role]?.let {
                    Text("ما الذي ستفعله في معمار", style = T.bodyB)
                    it.forEach { d -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Ic(Tb.check, 18.dp, C.ok); Text(d, style = T.small.copy(fontSize = 14.sp)) } }
                }
                inv.expiresAt?.let { Text("الدعوة صالحة حتى ${it.longDate()}.", color = C.muted, style = T.small) }
                if (invites.size > 1) LinkText("دعوة أخرى (${idx + 1} من ${invites.size})", onClick = { idx = (idx + 1) % invites.size }, style = T.smallB)
            }
        }
        Divider()
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Text("بالمتابعة توافق على ", color = C.muted, style = T.small)
                LinkText("شروط الاستخدام", onClick = { onLegal("terms") }, style = T.smallB)
                Text(" و", color = C.muted, style = T.small)
                LinkText("سياسة الخصوصية", onClick = { onLegal("privacy") }, style = T.smallB)
            }
            Button("قبول الدعوة والمتابعة", onClick = {
                scope.launch {
                    busy = true; error = null
                    try { Repo.acceptInvite(m.membershipId) } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; error = e.errorText() }
                    busy = false
                }
            }, loading = busy, enabled = invite != null, modifier = Modifier.fillMaxWidth())
            Button("لست أنا · رفض الدعوة", onClick = {
                scope.launch { try { Repo.declineInvite(m.membershipId) } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; error = e.errorText() } }
            }, variant = Btn.Outline, modifier = Modifier.fillMaxWidth())
        }
    }
}
