package com.seltatra.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seltatra.app.R
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.Note
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onCode: () -> Unit, onSignup: () -> Unit, onJoin: () -> Unit) {
    var email by remember { mutableStateOf("") }; var error by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(false) }
    var unregistered by remember { mutableStateOf(false) }; val scope = rememberCoroutineScope()
    // A blank address or one without "@" is rejected before the domain check, and busy is set only
    // once both checks pass, so a rejected address never shows the loading state.
    fun submit(){ error=null; val em=email.trim(); if(em.isEmpty()||"@" !in em){error="أدخل بريدك الإلكتروني";return}
        if(!AuthService.googleEmailOk(em)){error="لا يقبل إلا بريداً من @gmail.com"; return}; busy=true
        scope.launch { AuthService.login(em).onSuccess{busy=false;onCode()}.onFailure{
            // The exact message "NOT_REGISTERED" switches the error from the field to the note
            // with the join and sign-up links. Any other failure shows its own message, or a
            // generic one if it has none.
            unregistered = it.message == "NOT_REGISTERED"; error=if(unregistered)"الإيميل هذا غير مُسجَّل لدينا." else (it.message?:"تعذّر الإرسال");busy=false}}
    }
    Column(Modifier.fillMaxSize().background(C.surface).statusBarsPadding().navigationBarsPadding().imePadding(), Arrangement.Top){
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal=16.dp, vertical=24.dp), Arrangement.spacedBy(18.dp)) {
            Spacer(Modifier.height(24.dp))
            Image(painterResource(R.drawable.logo), "معمار", modifier = Modifier.height(96.dp).align(Alignment.Start))
            Text("إدارة مشاريع التشطيب والبناء بكل ثقة", style=T.title)
            Text("العُهد والمصروفات وحسابات مشاريع التشطيب، في مكان واحد.", color=C.ink2, style=T.body)
            Spacer(Modifier.height(12.dp))
            // For an unregistered e-mail the error is shown in the note below instead of under the field.
            Field(email,{email=it;error=null},null,"الإيميل","name@gmail.com","يصلك عليه رمز الدخول",
                if(unregistered) null else error,keyboard=KeyboardType.Email,enabled=true)
            if(unregistered) Note(error.orEmpty(), Tone.Bad){ LinkText("معك كود من مكتبك؟ انضم بالكود", onJoin, color=C.bad, style=T.smallB); LinkText("مكتبك غير مسجَّل؟ سجِّل مكتبك مجانًا", onSignup, color=C.bad, style=T.smallB) }
            Button("أرسل رمز التأكيد", ::submit, Modifier.fillMaxWidth(), loading = busy)
            Text("أول مرة؟ اطلب كود المكتب من صاحبه وانضم به، أو اطلب منه إضافة إيميلك.", style=T.small, color=C.muted, textAlign=TextAlign.Center, modifier=Modifier.fillMaxWidth())
            Button("انضم لمكتب بكود", onJoin, Modifier.fillMaxWidth(), Btn.Outline, icon=Tb.key)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LinkText("مكتبك غير مسجَّل؟ سجِّل مكتبك مجانًا", onSignup, style=T.smallB) }
        }
    }
}

@Composable
fun OtpScreen(email: String, onBack: () -> Unit, onVerified: (List<AuthService.TenantInfo>) -> Unit,
              onNewOwner: () -> Unit) {
    // Only the typed code uses rememberSaveable and survives recreation. Errors, busy flags and
    // the acknowledgement result start over.
    var code by rememberSaveable { mutableStateOf("") }; var error by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(false) }
    var resending by remember { mutableStateOf(false) }; var resent by remember { mutableStateOf(false) }; var acked by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    // A trimmed code shorter than 8 characters is rejected locally. Longer or non-digit input is
    // left to AuthService.verify.
    fun verify(){ error=null; val c=code.trim(); if(c.length<8){error="أدخل رمز التأكيد";return}; busy=true
        scope.launch { AuthService.verify(email,c).onSuccess{busy=false;onVerified(it)}.onFailure{error=it.message?:"تعذّر التحقق";busy=false} } }
    // The "resent" label is cleared before each attempt, so it reflects only the latest successful
    // resend.
    fun resend(){ error=null; resent=false; resending=true
        scope.launch { AuthService.login(email)
            .onSuccess { resending=false; resent=true }
            .onFailure {
                // If the address is no longer registered, resending leads to the new-owner flow
                // instead of showing an error.
                if (it.message == "NOT_REGISTERED") { resending=false; onNewOwner() }
                else { error = it.message ?: "تعذّر إعادة الإرسال"; resending=false }
            } } }
    Column(Modifier.fillMaxSize().background(C.surface).statusBarsPadding().navigationBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(horizontal=16.dp, vertical=24.dp), Arrangement.spacedBy(18.dp)) {
        LinkText("‹ رجوع", onBack); Spacer(Modifier.height(24.dp))
        Icon(Tb.key,"",tint=C.gold,modifier=Modifier.size(40.dp))
        Text("أدخل رمز التأكيد", style=T.title)
        Text("أُرسل الرمز إلى $email", color=C.ink2, style=T.body)
        Field(code,{code=it;error=null},null,"الرمز","12345678",null,error,keyboard=KeyboardType.Number,autoFocus=true,enabled=true)
        Button("تسجيل الدخول", ::verify, Modifier.fillMaxWidth(), loading=busy)
        Note("هذا الرمز مدفوع ويخصم من صاحب المكتب الذي تستأمن يده.", Tone.Info)
        Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.Center, verticalAlignment=Alignment.CenterVertically){
            LinkText(if (resent) "تم إعادة إرسال الرمز" else "إعادة إرسال الرمز", ::resend, enabled=!resending)
            if(resending) { Spacer(Modifier.width(8.dp)); CircularProgressIndicator(Modifier.size(14.dp), strokeWidth=2.dp) }
        }
        // acked == 1 shows the confirmation in place of the link. 0 shows the link plus the
        // warning below. Null, or any other value, shows only the link.
        if (acked == 1) Note("تم تثبيتك كمتابع وصار اسمك عند صاحب أهل البيت. ادخل رمز التأكيد وسجّل دخولك؛ بنور مع البيت على طول.", Tone.Ok)
        else Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            LinkText("أهل البيت؟ أبلغ صاحب المكتب أنك هنا", onClick = {
                acked = null
                scope.launch { AuthService.ackPendingKinship(email).onSuccess { acked = it } }
            })
        }
        if (acked == 0) Note("لا يوجد عند صاحب المكتب أي طلب معلّق باسمك.", Tone.Warn)
    }
}
