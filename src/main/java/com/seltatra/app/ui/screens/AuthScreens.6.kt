package com.seltatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seltatra.app.data.AppSession
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.governorates
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.ChipGroup
import com.seltatra.app.ui.kit.Divider
import com.seltatra.app.ui.kit.ErrorState
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.FieldLabel
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.Note
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.launch

/** ---------- أوفس — دخول وتسجيل مكتب ---------- */

@Composable
fun CreateOfficeScreen(loadError: String?, onJoin: () -> Unit) {
    // State is remembered above the loadError branch, so typed values survive a switch to the
    // retry screen and back.
    var name by remember { mutableStateOf("") }
    var ownerName by remember { mutableStateOf("") }
    // governorates.first() throws if the list is empty.
    var governorate by remember { mutableStateOf(governorates.first()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // تعذّر التحميل: شاشة إعادة محاولة مع إمكانية تسجيل الخروج
    if (loadError != null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            ErrorState("لا يوجد اتصال بالإنترنت. تحقّق من الشبكة وحاول مرة أخرى.", { AppSession.refresh() })
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                LinkText("تسجيل الخروج", { scope.launch { signOutFromOffice() } }, color = C.muted)
            }
        }
    } else {
    Column(
        modifier = Modifier.fillMaxSize().imePadding().navigationBarsPadding(),
    ) {
        // weight(1f) lets only this part scroll while the button bar stays pinned below it, and
        // imePadding keeps that bar above the keyboard.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            Text("أنشئ مكتبك", style = T.title)
            Text("إيميلك غير مضاف إلى أي مكتب. أنشئ مكتبك الآن، أو انضم لمكتبك بالكود الذي يعطيه لك صاحبه.", style = T.body, color = C.ink2)
            Button("انضم لمكتب بكود", onClick = onJoin, modifier = Modifier.fillMaxWidth(), kind = Btn.Outline, icon = Tb.key)
            Field(value = name, onValueChange = { name = it }, label = "اسم المكتب", placeholder = "مثال: مكتب النور للتشطيبات")
            Field(value = ownerName, onValueChange = { ownerName = it }, label = "اسمك")
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel("المكتب في")
                ChipGroup(governorates, governorate, { it }, { governorate = it })
            }
            // The !! is needed because a delegated state property cannot be smart-cast after the
            // null check.
            if (error != null) Note(error!!, Tone.Bad)
        }
        Divider()
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The error is cleared first, and the trimmed name is checked before the owner name,
            // so only one message shows at a time. The trimmed values, not the raw input, are what
            // get sent.
            Button("إنشاء المكتب", modifier = Modifier.fillMaxWidth(), loading = loading, onClick = {
                error = null
                val n = name.trim(); val o = ownerName.trim()
                if (n.isEmpty()) { error = "اكتب اسم المكتب."; return@Button }
                if (o.isEmpty()) { error = "اكتب اسمك."; return@Button }
                loading = true
                scope.launch {
                    try {
                        // reload runs only when createOffice returns normally; any thrown error
                        // skips it, and its message, or a generic fallback when it has none, shows
                        // in the note above.
                        createOffice(o, n, governorate); reload()
                    } catch (t: Throwable) { error = t.message ?: "تعذّر إنشاء المكتب." }
                    finally { loading = false }
                }
            })
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                LinkText("تسجيل الخروج", { scope.launch { signOutFromOffice() } }, color = C.muted)
            }
        }
    }
    }
}
