/*
 * Builds the e-mail sign-in, office signup, join-by-code, code verification, invitation and legal
 * screens of the app. State lives in remembered MutableState objects, which are handed to plain
 * top-level helpers so launched coroutines can write back into them. The usual path: a screen
 * validates its form, sendCode asks Supabase auth to e-mail a one-time code, and the pending
 * e-mail, signup or join is parked in AppSession before navigating on. VerifyScreen then checks
 * the six digits, and verifyCode completes whatever is pending, creating or joining an office and
 * choosing it, or refreshing the session. Error text is usually paired with a field key that
 * decides which field shows it.
 */
package com.seltatra.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltatra.app.R
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Invite
import com.seltatra.app.data.JoinPreview
import com.seltatra.app.data.Membership
import com.seltatra.app.data.Repo
import com.seltatra.app.data.Role
import com.seltatra.app.data.Supa
import com.seltatra.app.data.appJson
import com.seltatra.app.data.cleanJoinCode
import com.seltatra.app.data.showJoinCode
import com.seltatra.app.data.typedJoinCode
import com.seltatra.app.ui.INVALID_EMAIL
import com.seltatra.app.ui.OFFLINE_TEXT
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.authError
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.governorates
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.isNetworkError
import com.seltatra.app.ui.kit.BackHeader
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.CheckBox
import com.seltatra.app.ui.kit.ChipGroup
import com.seltatra.app.ui.kit.Divider
import com.seltatra.app.ui.kit.ErrorState
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.FieldLabel
import com.seltatra.app.ui.kit.FormScreen
import com.seltatra.app.ui.kit.Ic
import com.seltatra.app.ui.kit.IconButton
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.Loading
import com.seltatra.app.ui.kit.Mascot
import com.seltatra.app.ui.kit.Note
import com.seltatra.app.ui.kit.OptionCard
import com.seltatra.app.ui.kit.PhoneField
import com.seltatra.app.ui.kit.Radio
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.kit.ltr
import com.seltatra.app.ui.label
import com.seltatra.app.ui.longDate
import com.seltatra.app.ui.maskedEmail
import com.seltatra.app.ui.normalizeEmail
import com.seltatra.app.ui.normalizePhone
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.providers.builtin.OTP
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Roles offered in the join form, each paired with the description shown on its option card.
 * Client has no entry, so a join by code can only pick one of these three roles.
 */
private val joinRoles = listOf(
    Role.Engineer to "يسجّل مصروفات مشاريعه من عهدته",
    Role.Supervisor to "يسجّل مصروفات الموقع",
    Role.Accountant to "يراجع المصروفات ويصرف العُهد",
)

/**
 * Duty lines listed on the invite screen for the invitation's role. A role with no key here makes
 * duties[inv.role] null, so its invite screen shows no duty section at all.
 */
private val duties = mapOf(
    Role.Engineer to listOf(
        "تستلم عُهدًا من المكتب وتؤكد استلامها",
        "تسجّل مصروفات المواقع بصورة الإيصال، ويراجعها المحاسب",
        "ترى مشاريعك فقط: البنود والتقدّم",
    ),
    Role.Supervisor to listOf(
        "تستلم عُهدًا من المكتب وتؤكد استلامها",
        "تسجّل مصروفات الموقع بصورة الإيصال",
        "ترى مشاريعك فقط",
    ),
    Role.Accountant to listOf(
        "تراجع مصروفات الفريق وتقبلها أو ترفضها",
        "تصرف العُهد وتسجّل دفعات العملاء",
        "ترى حسابات كل المشاريع والخزينة",
    ),
    Role.Client to listOf(
        "ترى بنود مشروعك وما أُنجز منها",
        "تتابع مشروعك من الجوال أو الكمبيوتر",
    ),
)

/**
 * Used by submitSignup only when the phone field is not blank but normalizePhone returns null for
 * it.
 */
private const val INVALID_PHONE = "رقم الجوال غير صحيح. اكتبه بالشكل 01XXXXXXXXX."

// حساب مراجعة المتاجر: لا يُرسل له رمز دخول.
private fun isReviewAccount(address: String) = address == "review@app.example"

/**
 * Returns null when the code request succeeded and a user-facing message otherwise, so callers
 * branch on the result instead of catching. For the address matched by isReviewAccount no request
 * is made and null is returned at once.
 */
internal suspend fun sendCode(address: String): String? = try {
    if (!isReviewAccount(address)) {
        Supa.auth.signInWith(OTP) { email = address }
    }
    null
} catch (e: Exception) {
    // Cancellation is rethrown so the caller's coroutine still stops when its scope is cancelled,
    // instead of the cancellation being shown as an error message.
    if (e is CancellationException) throw e
    // Network failures get a fixed offline message. Any other failure passes authError the message
    // followed by toString, so it receives the exception's class name along with its text.
    if (e.isNetworkError())
        "لا يوجد اتصال بالإنترنت. تحقّق من الشبكة وحاول مرة أخرى."
    else
        authError(e.message.orEmpty() + " " + e.toString())
}

// Welcome screen: a scrolling intro with the mascot, title and feature rows,
// followed by the login, join and sign-up actions.
@Composable
fun WelcomeScreen(onLogin: () -> Unit, onSignup: () -> Unit, onJoin: () -> Unit) {
    // The outer column fills the screen and stays clear of the status and navigation bars. Its
    // first child takes all spare height through weight(1f), which keeps the action buttons pinned
    // at the bottom while the intro scrolls above them.
    Column(
        Modifier.fillMaxSize().background(C.surface).statusBarsPadding().navigationBarsPadding(),
    ) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            Mascot(size = 220.dp)
            Text("أهلًا بك في معمار", style = T.title, textAlign = TextAlign.Center)
            Text(
                "مصروفات المواقع والعُهد وحسابات المشاريع في مكان واحد، من موقع العمل حتى مكتب المحاسب.",
                style = T.body, color = C.ink2, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            // Each pair holds an icon and its text. The destructuring in forEach turns every pair
            // into one row with a 32 dp tile.
            listOf(
                Tb.camera to "سجِّل المصروف بصورة الإيصال في ثوانٍ، حتى دون اتصال",
                Tb.check to "المحاسب يراجع ويعتمد من أي مكان",
                Tb.chartBar to "رصيد كل مشروع وكل عهدة لحظة بلحظة",
            ).forEach { (ic, label) ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Tile(ic, C.limeSoft, C.ink, 32.dp)
                    Text(label, style = T.body.copy(fontSize = 14.sp))
                }
            }
        }
        Divider()
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Button("تسجيل الدخول", onClick = onLogin, modifier = Modifier.fillMaxWidth())
            Button("انضم لمكتب بكود", onClick = onJoin, modifier = Modifier.fillMaxWidth(), variant = Btn.Outline, icon = Tb.key)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                LinkText("صاحب مكتب؟ سجِّل مكتبك مجانًا", onClick = onSignup, style = T.smallB)
            }
        }
    }
}

/**
 * Sign-in by e-mail code. submit validates the address and checks it against the offices, then
 * either sets error text or calls onVerify once a code has been sent.
 */
@Composable
fun LoginScreen(onVerify: () -> Unit, onSignup: () -> Unit, onJoin: () -> Unit) {
    // Each value is kept both as its MutableState object, which submit needs so its coroutine can
    // write back, and as a delegated local that the layout reads and writes.
    val emailState = remember { mutableStateOf("") }; var email by emailState; val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val busyState = remember { mutableStateOf(false) }; val busy by busyState; val unregisteredState = remember { mutableStateOf(false) }; val unregistered by unregisteredState
    val scope = rememberCoroutineScope()
    // imePadding on the outer column lifts the scrolling content above the soft keyboard while the
    // e-mail is being typed.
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
            // When submit marks the address as unregistered, the error moves into this bad-tone
            // note with links to join by code or register an office. Typing clears error, but
            // unregistered is reset only at the start of the next submit.
            if(unregistered) Note(error.orEmpty(), Tone.Bad){ LinkText("معك كود من مكتبك؟ انضم بالكود", onJoin, color=C.bad, style=T.smallB); LinkText("مكتبك غير مسجَّل؟ سجِّل مكتبك مجانًا", onSignup, color=C.bad, style=T.smallB) }
            // The state objects themselves go to submit so its coroutine writes through them after
            // this composition has finished. loading shows the spinner while busy is true.
            Button("أرسل رمز التأكيد", { submit(scope, emailState, errorState, onVerify, busyState, unregisteredState) }, Modifier.fillMaxWidth(), loading = busy)
            Text("أول مرة؟ اطلب كود المكتب من صاحبه وانضم به، أو اطلب منه إضافة إيميلك.", style=T.small, color=C.muted, textAlign=TextAlign.Center, modifier=Modifier.fillMaxWidth())
            Button("انضم لمكتب بكود", onJoin, Modifier.fillMaxWidth(), Btn.Outline, icon=Tb.key)
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LinkText("مكتبك غير مسجَّل؟ سجِّل مكتبك مجانًا", onSignup, style=T.smallB) }
        }
    }
}

private fun getLoginEmail(state: MutableState<String>): String = state.value

private fun getLoginError(state: MutableState<String?>): String? = state.value

private fun getLoginUnregistered(state: MutableState<Boolean>): Boolean = state.value

private fun setLoginUnregistered(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLoginBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setLoginBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Checks the address, then asks for a sign-in code if an office knows it.
private fun submit(
    scope: CoroutineScope,
    emailState: MutableState<String>,
    errorState: MutableState<String?>,
    onCode: () -> Unit,
    busyState: MutableState<Boolean>,
    unregisteredState: MutableState<Boolean>,
) {
    // A null from normalizeEmail rejects the address before any network call. The fixed message is
    // set without touching busy or unregistered.
    val e = normalizeEmail(getLoginEmail(emailState))
    if (e == null) {
        setError(
            errorState,
            "\u0627\u0644\u0625\u064a\u0645\u064a\u0644 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d. \u0627\u0643\u062a\u0628\u0647 \u0628\u0627\u0644\u0634\u0643\u0644 name@example.com."
        )
        return
    }
    // The work after validation runs in the remembered scope, so it is cancelled if the login
    // screen leaves composition.
    scope.launch {
        // busy goes true first, and the previous error and unregistered flag are cleared, so a
        // retry does not show the last attempt's message under the new spinner.
        setLoginBusy(busyState, true)
        setError(errorState, null)
        setLoginUnregistered(unregisteredState, false)
        try {
            // Repo.canSignIn is asked before any code is sent, so an address no office knows gets
            // no e-mail. return@launch still runs the finally block, which clears busy.
            if (!Repo.canSignIn(e)) {
                setError(
                    errorState,
                    "\u0647\u0630\u0627 \u0627\u0644\u0625\u064a\u0645\u064a\u0644 \u063a\u064a\u0631 \u0645\u0633\u062c\u064e\u0651\u0644 \u0644\u062f\u0649 \u0623\u064a \u0645\u0643\u062a\u0628."
                )
                setLoginUnregistered(unregisteredState, true)
                return@launch
            }
            // sendCode catches its own failures and returns a message, so a failed send lands here
            // rather than in the catch below.
            val sendError = sendCode(e)
            if (sendError != null) {
                setError(errorState, sendError)
                return@launch
            }
            // A plain login leaves only the e-mail pending. pendingSignup and pendingJoin are
            // cleared so that verifyCode, which checks them after a correct code, does not create
            // or join an office left over from an earlier flow.
            AppSession.pendingEmail = e
            AppSession.pendingSignup = null
            AppSession.pendingJoin = null
            onCode()
        } catch (ex: Exception) {
            // Same rule as sendCode: cancellation propagates, and every other exception becomes
            // errorText.
            if (ex is CancellationException) throw ex
            setError(errorState, ex.errorText())
        } finally {
            // Runs on success, rejection and failure alike, including the early returns inside the
            // try, so the button leaves its loading state on each path.
            setLoginBusy(busyState, false)
        }
    }
}

/**
 * Code entry for the address in AppSession.pendingEmail. Digits go into VerifyCodeField and are
 * checked by verifyCode; a resend link replaces the countdown once the wait is over.
 */
@Composable
fun VerifyScreen(onExit: () -> Unit) {
    // The address is read from AppSession.pendingEmail at composition; an empty string is used
    // when nothing is pending.
    val email: String = AppSession.pendingEmail ?: ""
    val codeState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val infoState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    // The resend wait starts at 60 seconds each time this screen enters composition.
    val cooldownState = remember { mutableIntStateOf(60) }
    val scope = rememberCoroutineScope()

    val firstFocusRequester = remember { FocusRequester() }
    // Counts the wait down once per second while it is above zero.
    LaunchedEffect(cooldownSeconds(cooldownState) > 0) {
        while (cooldownSeconds(cooldownState) > 0) {
            delay(1000L)
            setVerifyIntValue(cooldownState, cooldownSeconds(cooldownState) - 1)
        }
    }
    // Focus the code field on arrival.
    LaunchedEffect(Unit) { runCatching { firstFocusRequester.requestFocus() } }

    // The title is empty, and back leaves through onExit. The footer's remembered click lambda
    // reads the code state when it runs, not when it is remembered, so it submits the current
    // digits. The button is enabled only at exactly six digits.
    FormScreen(title = "", onBack = onExit, footer = {
        val verifyOnClick = remember(scope, email) {
            { verifyCode(scope, errorState, email, busyState, getVerifyCode(codeState)) }
        }
        Button(
            text = "\u062f\u062e\u0648\u0644",
            onClick = verifyOnClick,
            modifier = Modifier.fillMaxWidth(),
            loading = isBusy(busyState),
            enabled = getVerifyCode(codeState).length == 6,
        )
    }) {
        // All state objects are passed down, so the code field, the messages and the resend link
        // share the values that the footer button reads.
        verifyScreenForm(email, onExit, scope, firstFocusRequester, codeState, errorState, busyState, infoState, cooldownState)
    }
}

private fun getVerifyCode(state: MutableState<String>): String = state.value

private fun getVerifyError(state: MutableState<String?>): String? = state.value

/**
 * Office signup for a new owner. Each field writes its own state, and the single error message
 * appears only under the field whose key is held in userType. The governorate starts at the first
 * entry of governorates.
 */
@Composable fun SignupScreen(onExit: () -> Unit, onVerify: () -> Unit, onLegal: (String) -> Unit, onLogin: () -> Unit) {
    val officeName = remember { mutableStateOf("") }
    val person = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val gov = remember { mutableStateOf(governorates.first()) }
    val agreed = remember { mutableStateOf(false) }
    // Key of the field the current error belongs to ("office", "name", "email", "phone")
    val userType = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // signupFormContent receives these states by position, so the argument order here decides
    // which of its parameters each state fills; userType and error reach the terms row that way.
    FormScreen("سجّل مكتبك", onBack = onExit, footer = {
        signupFormContent(scope, onVerify, agreed, onLegal, userType, error, email, phone, officeName, person, busy, gov)
    }) {
        Card { SignupIntroContent() }
        // Every field repeats the same test: it shows the message only when readFieldKey(userType)
        // equals its own key, so at most one field shows it at a time.
        Field(readOfficeName(officeName), { setSignupFieldFirst(officeName, it) }, label = "اسم المكتب", placeholder = "مثال: مكتب النور للتشطيبات", error = if (readFieldKey(userType) == "office") readErrorMessage(error) else null)
        Field(readPersonName(person), { setSignupFieldSecond(person, it) }, label = "اسمك", placeholder = "مثال: م. كريم يوسف", error = if (readFieldKey(userType) == "name") readErrorMessage(error) else null)
        Field(readEmail(email), { setSignupFieldThird(email, it) }, label = "الإيميل", placeholder = "name@gmail.com", helper = "يصلك عليه رمز الدخول في كل مرة", error = if (readFieldKey(userType) == "email") readErrorMessage(error) else null, keyboard = KeyboardType.Email, ltr = true)
        // Optional phone. submitSignup accepts a blank value, while a non-blank one must pass
        // normalizePhone.
        PhoneField(readPhone(phone), { setSignupFieldFourth(phone, it) }, label = "رقم الجوال (اختياري)", error = if (readFieldKey(userType) == "phone") readErrorMessage(error) else null, placeholder = "111 222 3344")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FieldLabel("المكتب في")
            // The label function is identity, so each governorate chip shows its own text.
            ChipGroup(governorates, readGov(gov), { it }, { setSignupFieldFifth(gov, it) })
        }
        Text("سيصلك رمز تأكيد على إيميلك. بعدها تضيف فريقك وأول مشروع، وأنت صاحب الحساب والاشتراك.", style = T.small, color = C.muted)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("لديك حساب؟ ", style = T.small.copy(fontSize = 14.sp), color = C.ink2)
            LinkText("سجّل الدخول", onLogin, style = T.smallB.copy(fontSize = 14.sp))
        }
    }
}

// Intro card at the top of the signup form.
@Composable
private fun SignupIntroContent() {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Tile(Tb.building, C.lime, C.ink, 40.dp)
        Text("العُهد والمصروفات وحسابات مشاريع التشطيب، في مكان واحد.", style = T.body, modifier = Modifier.weight(1f))
    }
}

/** ---------- أوفس — دخول وتسجيل مكتب ---------- */

@Composable
fun CreateOfficeScreen(loadError: String?, onJoin: () -> Unit) {
    // Each value is kept as both object and delegate, so createOfficeSubmit can write loading and
    // error from its coroutine while the layout uses the plain names.
    val nameState = remember { mutableStateOf("") }; var name by nameState
    val ownerNameState = remember { mutableStateOf("") }; var ownerName by ownerNameState
    val governorateState = remember { mutableStateOf(governorates.first()) }; var governorate by governorateState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val loadingState = remember { mutableStateOf(false) }; var loading by loadingState
    val scope = rememberCoroutineScope()
    // تعذّر التحميل: شاشة إعادة محاولة مع إمكانية تسجيل الخروج
    if (loadError != null) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // Retry calls AppSession.refresh. loadError comes from the caller, so this branch
            // stays on screen until the caller passes null.
            ErrorState("لا يوجد اتصال بالإنترنت. تحقّق من الشبكة وحاول مرة أخرى.", { AppSession.refresh() })
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Sign-out is launched in the remembered scope, outside composition.
                LinkText("تسجيل الخروج", { scope.launch { createOfficeSignOut() } }, color = C.muted)
            }
        }
    } else {
    // Form branch: the same bottom-pinned layout as the welcome screen, with imePadding so the
    // fields stay above the keyboard.
    Column(
        modifier = Modifier.fillMaxSize().imePadding().navigationBarsPadding(),
    ) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            Text("أنشئ مكتبك", style = T.title)
            Text("إيميلك غير مضاف إلى أي مكتب. أنشئ مكتبك الآن، أو انضم لمكتبك بالكود الذي يعطيه لك صاحبه.", style = T.body, color = C.ink2)
            Button("انضم لمكتب بكود", onClick = onJoin, modifier = Modifier.fillMaxWidth(), variant = Btn.Outline, icon = Tb.key)
            Field(value = name, onValue = { name = it }, label = "اسم المكتب", placeholder = "مثال: مكتب النور للتشطيبات")
            Field(value = ownerName, onValue = { ownerName = it }, label = "اسمك")
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel("المكتب في")
                ChipGroup(governorates, governorate, { it }, { governorate = it })
            }
            // error!! is needed after the null check because error is a delegated property, which
            // Kotlin does not smart-cast.
            if (error != null) Note(error!!, Tone.Bad)
        }
        Divider()
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The error is cleared first, and the trimmed name is checked before the owner name,
            // so only one message shows at a time. createOfficeSubmit sends the trimmed values.
            Button("إنشاء المكتب", modifier = Modifier.fillMaxWidth(), loading = loading, onClick = {
                error = null
                val n = name.trim(); val o = ownerName.trim()
                if (n.isEmpty()) { error = "اكتب اسم المكتب."; return@Button }
                if (o.isEmpty()) { error = "اكتب اسمك."; return@Button }
                loading = true
                // The office is created and chosen; a failure shows its message in the note above.
                scope.launch { createOfficeSubmit(loadingState, errorState, nameState, ownerNameState, governorateState) }
            })
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                LinkText("تسجيل الخروج", { scope.launch { createOfficeSignOutAgain() } }, color = C.muted)
            }
        }
    }
    }
}

private fun CreateOfficeScreenLambda1(consentNote: MutableState<String>): String {
    return consentNote.value
}

private fun CreateOfficeScreenLambda4(consentNote: MutableState<String>): String {
    return consentNote.value
}

private fun CreateOfficeScreenLambda7(consentNote: MutableState<String>): String {
    return consentNote.value
}

private fun CreateOfficeScreenLambda10(consentNote: MutableState<String>): String {
    return consentNote.value
}

private fun CreateOfficeScreenLambda13(consented: MutableState<Boolean>): Boolean {
    return consented.value
}

private fun CreateOfficeScreenLambda14(consented: MutableState<Boolean>, it: Boolean) {
    consented.value = it
}

/**
 * Two-step join form. First a code is looked up into a JoinPreview; then the name, the role and,
 * unless embedded, the e-mail are collected. embedded is passed both as the footer's signed-in
 * flag and as emailHidden, so an embedded join skips the e-mail and joins on click. Starting
 * values come once from AppSession.pendingJoin, so a join that failed in verifyCode comes back
 * with its code, name, role and error. The String signedIn only seeds the name.
 */
@Composable
fun JoinScreen(onExit: () -> Unit, onVerify: () -> Unit, onLegal: (String) -> Unit, embedded: Boolean, signedIn: String = "") {
    // remember reads pendingJoin only on first composition; later changes to the session do not
    // reset these fields.
    val pending = remember { AppSession.pendingJoin }
    val code = remember {
        mutableStateOf(pending?.code?.let { showJoinCode(it) }.orEmpty())
    }
    val preview = remember { mutableStateOf<JoinPreview?>(null) }
    val name = remember { mutableStateOf(pending?.name ?: signedIn) }
    val role = remember { mutableStateOf(pending?.role) }
    val email = remember {
        mutableStateOf(AppSession.pendingEmail.orEmpty())
    }
    val codeError = remember {
        // Whenever the pending join carries an error, the field key is set to "code", which shows
        // that error under the code field.
        mutableStateOf(if (pending?.let { it.error } != null) "code" else null)
    }
    val error = remember { mutableStateOf(pending?.error) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // p is read from state on each composition, so setting the preview switches both the title and
    // the form step.
    val p = JoinScreenLambda5(preview)
    val title = if (p == null) "انضم لمكتبك" else "انضم إلى " + p.officeName
    // Back is remembered per preview and onExit. On the details step it only clears the preview,
    // returning to code entry; on the code step it leaves the screen.
    FormScreen(title = title, onBack = remember(p, onExit) {
        {
            handlePreviewAction(p, onExit, preview)
        }
    }, footer = {
        joinFormContent(
            p,
            scope,
            embedded,
            onVerify,
            code,
            role,
            email,
            preview,
            name,
            error,
            codeError,
            busy,
            onLegal,
        )
    }, content = {
        joinFormContent(
            p,
            embedded,
            code,
            codeError,
            error,
            name,
            role,
            email,
        )
    })
}

private fun JoinScreenLambda2(code: MutableState<String>): String {
    return code.value
}

private fun JoinScreenLambda5(preview: MutableState<JoinPreview?>): JoinPreview? {
    return preview.value
}

private fun JoinScreenLambda8(name: MutableState<String>): String {
    return name.value
}

private fun JoinScreenLambda11(role: MutableState<Role?>): Role? {
    return role.value
}

private fun JoinScreenLambda14(email: MutableState<String>): String {
    return email.value
}

private fun JoinScreenLambda17(codeError: MutableState<String?>): String? {
    return codeError.value
}

private fun JoinScreenLambda20(error: MutableState<String?>): String? {
    return error.value
}

private fun JoinScreenLambda23(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun JoinScreenLambda24(busy: MutableState<Boolean>, it: Boolean) {
    busy.value = it
}

// Validates the code length locally, then loads the office preview for it.
internal fun joinCheck(scope: CoroutineScope, code: MutableState<String>, codeError: MutableState<String?>, error: MutableState<String?>, busy: MutableState<Boolean>, preview: MutableState<JoinPreview?>) {
    // cleanJoinCode gives the raw code that is measured and sent. Anything other than exactly 8
    // characters is rejected locally, with the key "code" so the message appears under the code
    // field.
    val raw = cleanJoinCode(JoinScreenLambda2(code))
    if (raw.length != 8) {
        setError(codeError, "code")
        setError(error, "كود المكتب من 8 حروف وأرقام، مثل K7PM-Q2XD.")
        return
    }
    // busy brackets the lookup. Both error states are cleared before it, so a retry starts without
    // the old message.
    scope.launch {
        JoinScreenLambda24(busy, true)
        setError(codeError, null)
        setError(error, null)
        try {
            // A successful lookup stores the preview, which moves JoinScreen to its details step.
            setJoinPreview(preview, Repo.joinPreview(raw))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // A failed lookup marks the code field, then shows either the offline text or
            // errorText.
            setError(codeError, "code")
            setError(
                error,
                if (e.isNetworkError()) {
                    "لا يوجد اتصال بالإنترنت. تحقّق من الشبكة وحاول مرة أخرى."
                } else e.errorText()
            )
        } finally {
            // Runs after success, failure and cancellation alike, so the Continue button leaves
            // its loading state.
            JoinScreenLambda24(busy, false)
        }
    }
}

// Closes the preview if one is shown, otherwise runs the callback.
private fun handlePreviewAction(
  preview: JoinPreview?,
  onExit: () -> Unit,
  joinPreview: MutableState<JoinPreview?>,
) {
  if (preview != null) {
    joinPreview.value = null
  } else {
    onExit()
  }
}

// ─── JOIN FLOW ──────────────────────────────────────────

fun performJoin(
  signedIn: Boolean,
  scope: CoroutineScope,
  fieldError: MutableState<String?>,
  message: MutableState<String?>,
  joinCode: MutableState<String>,
  joinRole: MutableState<Role?>,
  joinEmail: MutableState<String>,
  joinName: MutableState<String>,
  onCode: () -> Unit,
  busy: MutableState<Boolean>,
) {
  // Both messages are cleared first, so the checks below can use a non-null message as their only
  // failure signal.
  fieldError.value = null
  message.value = null

  // The code gets no length check here. The button that calls this function exists only once a
  // preview has been shown for the code.
  val code = cleanJoinCode(joinCode.value)
  val role = joinRole.value
  val email = normalizeEmail(joinEmail.value)
  // Checks run in the order name, role, e-mail, and stop at the first failure. A name like " A "
  // trims to one character and fails. The e-mail is required only when not signed in.
  if (joinName.value.trim().length < 2) {
    fieldError.value = "name"
    message.value = "اكتب اسمك."
  } else if (role == null) {
    fieldError.value = "role"
    message.value = "اختر دورك في المكتب."
  } else if (!signedIn && email == null) {
    fieldError.value = "email"
    message.value = "الإيميل غير صحيح. اكتبه بالشكل name@example.com."
  }
  if (message.value != null) return

  scope.launch {
    busy.value = true
    try {
      // A signed-in user joins at once and the returned office id is chosen. role!! holds, because
      // a null role already returned above.
      if (signedIn) {
        AppSession.pendingJoin = null
        AppSession.chooseOffice(
          Repo.joinWithCode(code, joinName.value.trim(), role!!)
        )
      } else {
        // Not signed in: a code is sent first, and the join is parked as PendingJoin with the
        // trimmed name, so verifyCode can complete it after the code is accepted. email!! holds,
        // because a null e-mail failed validation on this branch.
        val err = sendCode(email!!)
        if (err == null) {
          AppSession.pendingEmail = email
          AppSession.pendingSignup = null
          AppSession.pendingJoin = AppSession.PendingJoin(code, joinName.value.trim(), role!!)
          onCode()
        } else {
          // A failed send keeps the user on this step with sendCode's message.
          message.value = err
        }
      }
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      message.value = e.errorText()
    } finally {
      // Cleared on every outcome, so the join button stops loading after both success and failure.
      busy.value = false
    }
  }
}

/**
 * Footer of the join form. The code step shows only Continue, enabled once the cleaned code has 8
 * characters. The details step shows the general message, the join button and the legal links.
 */
@Composable
private fun ColumnScope.joinFormContent(
  preview: JoinPreview?, scope: CoroutineScope, signedIn: Boolean,
  onCode: () -> Unit, joinCode: MutableState<String>, joinRole: MutableState<Role?>,
  joinEmail: MutableState<String>, joinPreview: MutableState<JoinPreview?>,
  joinName: MutableState<String>, joinMsg: MutableState<String?>,
  joinFieldError: MutableState<String?>, joinWorking: MutableState<Boolean>, onLink: (String) -> Unit
) {
  when {
    // joinCheckAction builds the click handler from the same states that joinCheck writes.
    preview == null -> Button("متابعة", joinCheckAction(scope, joinCode, joinFieldError, joinMsg, joinWorking, joinPreview), Modifier.fillMaxWidth(), loading = joinWorking.value, enabled = cleanJoinCode(joinCode.value).length == 8)
    else -> {
      // General message, shown here only when it isn't tied to a specific field.
      if (joinFieldError.value == null) joinMsg.value?.let { msg -> Text(msg, color = C.bad, style = T.small) }
      // The label follows the flag: a signed-in join happens on click; otherwise a code is
      // e-mailed first.
      val joinText = if (signedIn) "انضم للمكتب" else "أرسل رمز التأكيد"
      Button(joinText, { performJoin(signedIn, scope, joinFieldError, joinMsg, joinCode, joinRole, joinEmail, joinName, onCode, joinWorking) }, Modifier.fillMaxWidth(), loading = joinWorking.value)
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text("بالانضمام توافق على ", color = C.muted, style = T.small)
        LinkText("الشروط", { onLink("terms") }, style = T.smallB)
        Text(" و", color = C.muted, style = T.small)
        LinkText("الخصوصية", { onLink("privacy") }, style = T.smallB)
      }
    }
  }
}

// Tile icon of a role option in the join form.
private fun roleGraphic(role: Role) = when (role) {
    // Only Accountant and Supervisor have their own icons. Every other role, Engineer included,
    // gets the ruler.
    Role.Accountant -> Tb.calculator
    Role.Supervisor -> Tb.helmet
    else -> Tb.ruler
}

/**
 * Body of the join form. step holds the key of the field that owns error, and each field shows
 * error only under its own key.
 */
@Composable
private fun ColumnScope.joinFormContent(
    preview: JoinPreview?,
    emailHidden: Boolean,
    joinCode: MutableState<String>,
    step: MutableState<String?>,
    error: MutableState<String?>,
    name: MutableState<String>,
    selectedRole: MutableState<Role?>,
    email: MutableState<String>,
) {
    if (preview == null) {
        // حالة أولى: إدخال الكود
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Mascot(size = 130.dp)
        }
        Text("اكتب كود المكتب", style = T.title.copy(fontSize = 26.sp))
        Text(
            "اطلب الكود من صاحب المكتب، يجده في «الفريق والصلاحيات». تنضم به وتدخل بإيميلك برمز تأكيد، دون كلمة مرور.",
            style = T.body,
            color = C.ink2,
        )
        // Every keystroke goes through typedJoinCode before it is stored, and clears both the key
        // and the message, so a stale code error disappears as soon as the user edits.
        Field(
            value = joinCode.value,
            onValue = {
                joinCode.value = typedJoinCode(it)
                step.value = null
                error.value = null
            },
            label = "كود المكتب",
            placeholder = "K7PM-Q2XD",
            helper = "8 حروف وأرقام، مثل K7PM-Q2XD",
            error = if (step.value == "code") error.value else null,
            keyboard = KeyboardType.Ascii,
            autoFocus = true,
            mono = true,
        )
    } else {
        // حالة ثانية: بيانات العضوية
        Card(background = C.limeSoft, border = null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Tile(
                    graphic = Tb.building,
                    background = C.lime,
                    foreground = C.ink,
                    size = 44.dp,
                )
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(preview.officeName, style = T.h3)
                    // Owner and governorate are each optional. listOfNotNull drops the missing
                    // ones and joins the rest with a middle dot; when both are missing, takeIf
                    // drops the empty string so no blank line is drawn. With only a governorate,
                    // the line is just that name.
                    listOfNotNull(
                        preview.ownerName?.let { "صاحب المكتب: $it" },
                        preview.governorate,
                    ).joinToString(" · ")
                        .takeIf { it.isNotEmpty() }
                        ?.let { Text(it, style = T.small, color = C.ink2) }
                }
                // The code is formatted by showJoinCode and passed through ltr before display.
                Text(ltr(showJoinCode(joinCode.value)), style = T.smallB, color = C.muted)
            }
        }

        // Editing the name clears the message only when it belongs to the name, so an error on
        // another field stays.
        Field(
            value = name.value,
            onValue = {
                name.value = it
                if (step.value == "name") error.value = null
            },
            label = "اسمك",
            placeholder = "مثال: م. أحمد سامي",
            error = if (step.value == "name") error.value else null,
        )

        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            FieldLabel("دورك في المكتب")
            // Each option compares the selection with its own role. Picking one stores it and
            // clears a role error.
            joinRoles.forEach { (r, l) ->
                val on = selectedRole.value == r
                OptionCard(
                    selected = on,
                    onClick = {
                        selectedRole.value = r
                        if (step.value == "role") error.value = null
                    },
                ) {
                    // The tile is lime for the chosen role and a faint muted color for the others.
                    val chosen = selectedRole.value == r
                    Tile(
                        graphic = roleGraphic(r),
                        background = if (chosen) C.lime else C.muted.copy(alpha = 0.16f),
                        foreground = C.ink,
                        size = 36.dp,
                    )
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(l, style = T.bodyB)
                    }
                }
            }
            // Role errors get their own text line below the options, shown while step is "role".
            if (step.value == "role") {
                Text(error.value ?: "", style = T.small, color = C.bad)
            }
            Text(
                "يستطيع صاحب المكتب تغيير دورك لاحقًا. إن كان قد أضاف إيميلك بدور معيّن فستدخل به.",
                style = T.small,
                color = C.muted,
            )
        }
        // إيميلك (برمز تأكيد).
        if (!emailHidden) {
            // Shown only when emailHidden is false; when shown, autoFocus also asks for focus on
            // it.
            Field(
                value = email.value,
                onValue = {
                    email.value = it
                    if (step.value == "email") error.value = null
                },
                label = "الإيميل",
                placeholder = "name@gmail.com",
                helper = "يصلك عليه رمز الدخول في كل مرة",
                error = if (step.value == "email") error.value else null,
                keyboard = KeyboardType.Email,
                autoFocus = true,
            )
        }
    }
}

// Selecting a role clears the error shown on the role step.
private fun joinScreenOptionSelected(
    role: Role,
    selectedRoleState: MutableState<Role?>,
    stepState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    // The selection is written first, then the shared error is cleared, but only when the role
    // step owns it.
    selectedRoleState.value = role
    if (JoinScreenLambda2(stepState) == "role") {
        setError(errorState, null)
    }
}

/**
 * Option row with a radio, the role label and the line s beneath it. The radio is on only for the
 * role equal to the current selection.
 */
@Composable
private fun ColumnScope.joinScreenOptionContent(
    role: Role,
    selectedRoleState: MutableState<Role?>,
    s: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Radio(selected = JoinScreenLambda11(selectedRoleState) == role)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = role.label, style = T.bodyB)
            Text(
                text = s,
                color = C.muted,
                style = T.small,
            )
        }
    }
}

// Invite screen: loads the selected invitation and offers to accept it, decline it
// or step to the next pending invitation.
@Composable
fun InviteScreen(invites: List<Membership>, onBack: (() -> Unit)?, onLegal: (String) -> Unit, onNone: () -> Unit) {
    // Index into invites, kept across recompositions. It is not keyed on the list, so it can point
    // past the end after the list changes.
    var idx by remember { mutableIntStateOf(0) }
    // After a decline the list is shorter, and an index past its end starts again at the first.
    val at = if (idx < invites.size) idx else 0
    // m is the membership on screen. remember(m) below gives each membership fresh invite and
    // error state.
    val m = invites.getOrNull(at)
    var invite by remember(m) { mutableStateOf<Invite?>(null) }
    val errorState = remember(m) { mutableStateOf<String?>(null) }; var error by errorState
    val busyState = remember { mutableStateOf(false) }; val busy by busyState
    val scope = rememberCoroutineScope()

    // Loads the details whenever the membership on screen changes. A failure becomes the error
    // note, and cancellation propagates.
    LaunchedEffect(m) {
        if (m == null) return@LaunchedEffect
        try { invite = Repo.inviteDetails(m.membershipId) } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e; error = e.errorText() }
    }
    // With no membership left, onNone is called once from an effect rather than during
    // composition, and nothing is drawn.
    if (m == null) { LaunchedEffect(Unit) { onNone() }; return }

    Column(Modifier.fillMaxSize().background(C.surface).navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A back button is drawn only when a back action is supplied.
        if (onBack != null) Row(Modifier.statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.Top) { IconButton(Tb.chevronRight, "رجوع", onBack) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Mascot(150.dp) }
            // Precedence: an error note wins, then a loading indicator until details arrive, then
            // the invitation itself.
            if (error != null) {
                Note(error!!, Tone.Bad)
            } else if (invite == null) Loading()
            else {
                val inv = invite!!
                Text("دعوة للانضمام", color = C.muted, style = T.smallB)
                Text("${inv.invitedBy ?: "صاحب المكتب"} دعاك للانضمام إلى ${inv.officeName}", style = T.title)
                Text("أهلًا ${inv.fullName}، أُضيف إيميلك إلى فريق المكتب. راجع التفاصيل ثم انضم.", color = C.ink2, style = T.body)
                Card(padding = 0.dp) {
                    // Three label/value rows. Projects are joined with a middle dot, and an empty
                    // list shows a dash.
                    val rows = listOf("الدور" to ((inv.role.label)), "المشاريع" to (inv.projects.joinToString(" · ").ifEmpty { "—" }), "الإيميل" to inv.email.ltr())
                    // Dividers go between rows only, skipped before the first.
                    rows.forEachIndexed { i, (k, v) ->
                        if (i > 0) Divider()
                        Row(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(k, color = C.muted, style = T.small)
                            Text(v, style = T.bodyB, textAlign = TextAlign.End, modifier = Modifier.padding(start = 12.dp))
                        }
                    }
                }
                // The duty section is drawn only for a role that has an entry in duties.
                duties[inv.role]?.let {
                    Text("ما الذي ستفعله في معمار", style = T.bodyB)
                    it.forEach { d -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Ic(Tb.check, 18.dp, C.ok); Text(d, style = T.small.copy(fontSize = 14.sp)) } }
                }
                // The expiry line is drawn only when the invitation has one.
                inv.expiresAt?.let { Text("الدعوة صالحة حتى ${longDate(it)}.", color = C.muted, style = T.small) }
                // Shown only with more than one invitation. The label counts from 1 and the next
                // index wraps: with 3 invitations, on the third at is 2 and (2 + 1) % 3 returns to
                // 0.
                if (invites.size > 1) LinkText("دعوة أخرى (${at + 1} من ${invites.size})", onClick = { idx = (at + 1) % invites.size }, style = T.smallB)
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
            // Accept is enabled only after the details have loaded. error is cleared before
            // acceptInvitation runs, and that function receives the state objects so it can write
            // busy and error.
            Button("قبول الدعوة والمتابعة", onClick = {
                scope.launch { error = null; acceptInvitation(m, busyState, errorState) }
            }, loading = busy, enabled = invite != null, modifier = Modifier.fillMaxWidth())
            // Decline has no enabled condition, so it can be pressed while the details are still
            // loading.
            Button("لست أنا · رفض الدعوة", onClick = {
                scope.launch { declineInvitation(m, errorState) }
            }, variant = Btn.Outline, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** شاشة المستندات القانونية (من assets/legal.json). */
@Composable
fun LegalScreen(slug: String, onBack: () -> Unit) {
    // The asset is read and decoded once per entry into composition. Any failure, such as a
    // missing file or bad JSON, yields an empty list instead of a crash.
    val context = LocalContext.current
    val docs = remember {
        runCatching {
            context.assets.open("legal.json").bufferedReader().readText()
                .let { appJson.decodeFromString(ListSerializer(LegalDoc.serializer()), it) }
        }.getOrElse { emptyList() }
    }
    // current starts at the requested slug and changes through the chips.
    var current by remember { mutableStateOf(slug) }
    // An unknown slug falls back to the first document. With no documents, doc is null and only
    // the header and an empty chip group are drawn.
    val doc = docs.firstOrNull { it.slug == current } ?: docs.firstOrNull()
    Column(Modifier.fillMaxSize().background(C.surface)) {
        BackHeader(doc?.title ?: "الشروط والسياسات", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The chips label "terms" and "privacy" by name; any other slug gets the
            // cancellation-and-refund label.
            ChipGroup(docs.map { it.slug }, current, { when (it) { "terms" -> "الشروط"; "privacy" -> "الخصوصية"; else -> "الإلغاء والاسترجاع" } }, { current = it }, scrollable = true)
            if (doc != null) {
                Text("آخر تحديث ${longDate(doc.updated)}", color = C.muted, style = T.small)
                doc.sections.forEach { sec ->
                    Text(sec.heading, style = T.h3)
                    // A block can carry a paragraph, a bullet list or both; each is drawn only
                    // when present.
                    sec.blocks.forEach { b ->
                        b.p?.let { Text(it, color = C.ink2, style = T.body.copy(lineHeight = 27.sp)) }
                        b.ul?.forEach { li -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Text("•", style = T.body); Text(li, color = C.ink2, style = T.body.copy(lineHeight = 27.sp))
                        } }
                    }
                }
            }
        }
    }
}

private fun okMessage(state: MutableState<String?>): String? {
    return state.value
}

private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Shared writer for every nullable string state in this file, used for messages and field keys
 * alike.
 */
private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Reading intValue during composition subscribes the caller, so the countdown text updates each
 * second.
 */
private fun cooldownSeconds(state: MutableIntState): Int {
    return state.intValue
}

/**
 * Checks the code and then completes whatever is pending. Its own length test repeats the button's
 * rule, so a shorter token from any caller gets a message instead of a request.
 */
private fun verifyCode(scope: CoroutineScope, errorState: MutableState<String?>, email: String, busyState: MutableState<Boolean>, token: String) {
    val clean = token
    if (clean.length != 6) {
        setError(errorState, "الرمز من 6 أرقام.")
        return
    }
    scope.launch {
        setBusy(busyState, true)
        setError(errorState, null)
        // The pending requests are captured before the network call, and the branches below use
        // these copies even as the session fields change.
        val pendingSignup = AppSession.pendingSignup
        val pendingJoin = AppSession.pendingJoin
        // نوقف تحديث الجلسة ما دام هناك تسجيل أو انضمام معلّق يجب إكماله أولًا.
        AppSession.holdRefresh = pendingSignup != null || pendingJoin != null
        try {
            if (isReviewAccount(email)) {
                // حساب المراجعة: يُستخدم الرمز ككلمة مرور لتسجيل الدخول مباشرة.
                Supa.auth.signInWith(Email) { this.email = email; password = token }
            } else {
                // For every other address the six digits are checked as an e-mail OTP. A wrong or
                // expired code throws and ends in the catch below.
                Supa.auth.verifyEmailOtp(type = OtpType.Email.EMAIL, email = email, token = token)
            }
            // After a successful check the address is no longer pending, whichever branch follows.
            AppSession.pendingEmail = null
            if (pendingJoin != null) {
                // الانضمام بالرمز بعد نجاح التحقق.
                var joinedId: String? = null
                try {
                    // joinedId stays null when the join throws, which leads to the refresh branch
                    // below.
                    joinedId = Repo.joinWithCode(pendingJoin.code, pendingJoin.name, pendingJoin.role)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // فشل الانضمام: نُبقي الطلب المعلّق مع رسالة الخطأ.
                    AppSession.pendingJoin = pendingJoin.copy(error = e.errorText())
                }
                // holdRefresh is cleared before chooseOffice or refresh runs.
                AppSession.holdRefresh = false
                if (joinedId != null) {
                    AppSession.pendingJoin = null
                    AppSession.chooseOffice(joinedId)
                } else {
                    // After a failed join the session refreshes with pendingJoin still set, now
                    // carrying the error, which JoinScreen reads as its starting values.
                    AppSession.refresh()
                }
                return@launch
            }

            // إنشاء المكتب للتسجيل المعلّق؛ عند الفشل نُحدّث الجلسة بدل اختيار مكتب.
            if (pendingSignup != null) {
                // pendingSignup is cleared before the office is created, so a failed creation is
                // not attempted again from the session. runCatching turns any failure into null,
                // which leads to refresh instead of choosing an office.
                AppSession.pendingSignup = null
                val newId: String? = runCatching {
                    Repo.createOffice(pendingSignup.office, pendingSignup.name, pendingSignup.governorate.orEmpty(), pendingSignup.phone)
                }.getOrNull()
                AppSession.holdRefresh = false
                if (newId != null) AppSession.chooseOffice(newId) else AppSession.refresh()
            } else {
                // A plain login has nothing pending, so the session is simply refreshed.
                AppSession.refresh()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // On failure the hold is released and busy cleared; the pending signup or join stays
            // in the session, so a later correct code can still complete it. busy is cleared only
            // on this path.
            AppSession.holdRefresh = false
            val raw = e.message
            // authError receives "invalid" when the exception has no message.
            val msg = if (e.isNetworkError()) OFFLINE_TEXT else authError(raw ?: "invalid")
            setError(errorState, msg)
            setBusy(busyState, false)
        }
    }
}

/**
 * Body of the verify screen: the sent-to text, the code boxes, the error and success notes, then
 * either the countdown or the resend link.
 */
@Composable
private fun ColumnScope.verifyScreenForm(email: String, onChangeEmail: () -> Unit, scope: CoroutineScope, requester: FocusRequester, tokenState: MutableState<String>, errorState: MutableState<String?>, busyState: MutableState<Boolean>, okState: MutableState<String?>, cooldownState: MutableIntState) {
    Text(text = "أدخل الرمز", style = T.title.copy(fontSize = 28.sp))
    // The address is masked and passed through ltr before it is placed in the right-to-left
    // sentence.
    val sentText = "أرسلنا لك رمزًا من 6 أرقام إلى إيميلك ${ltr(maskedEmail(email))}. إن لم تجده فابحث في الرسائل غير المرغوب فيها (Spam)."
    Text(text = sentText, color = C.ink2, style = T.body)
    LinkText(text = "تغيير الإيميل", onClick = onChangeEmail, style = T.smallB)
    // حقول الرمز تُعرض من اليسار إلى اليمين.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Under the forced left-to-right direction, box index 0 is the leftmost, so the first
        // typed digit appears there.
        VerifyCodeField(requester, scope, email, tokenState, errorState, busyState)
    }
    val errorMessage = getVerifyError(errorState)
    if (errorMessage != null) {
        Note(text = errorMessage, tone = Tone.Bad)
    }
    // okState holds a success message, shown as an ok-tone note; verifyResendCode receives that
    // state.
    val okMessage = okMessage(okState)
    if (okMessage != null) {
        Note(text = okMessage, tone = Tone.Ok)
    }
    if (cooldownSeconds(cooldownState) > 0) {
        // Formats the remaining seconds with a fixed zero minute and two-digit seconds: 45 gives
        // "0:45" and 7 gives "0:07".
        val format = String.format("0:%02d", cooldownSeconds(cooldownState))
        Text(text = "يمكنك طلب رمز جديد بعد ${ltr(format)}", color = C.muted, style = T.small.copy(fontSize = 14.sp))
    } else {
        // The resend link appears once the countdown reaches zero. Its remembered lambda launches
        // verifyResendCode, which receives the cooldown state along with both message states.
        val onResend: () -> Unit = remember(scope, email) { { scope.launch { verifyResendCode(email, okState, cooldownState, errorState) } } }
        LinkText(text = "أرسل رمزًا جديدًا", onClick = onResend, style = T.smallB)
    }
}

// This part of the screens file holds the six-digit verification code field of the
// verify screen: its digit normalisation, its boxed digit display, and the launch of
// the check. The members below are declared in other parts of the file:
//   private fun getVerifyCode(state: MutableState<String>): String
//   private fun getVerifyError(state: MutableState<String?>): String?
//   private fun verifyCode(scope: CoroutineScope, errorState: MutableState<String?>, email: String, busyState: MutableState<Boolean>, token: String)
//   private fun setVerifyFieldFirst(state: MutableState<String>, s: String)
//   private fun setError(state: MutableState<String?>, value: String?)
@Composable
private fun VerifyCodeField(
    focus: FocusRequester,
    scope: CoroutineScope,
    email: String,
    code: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    val grid = C
    // The text field holds the real input, and decorationBox draws it as six boxes, so the digits
    // on screen are read from the code state.
    BasicTextField(
        value = getVerifyCode(code),
        onValueChange = { raw: String ->
            // Arabic-Indic digits are mapped to their ASCII counterparts
            val english = raw.map { if (it in '\u0660'..'\u0669') it - 1584 else it }
            val digitsOnly = english.filter { it.isDigit() }
            val clamped = digitsOnly.joinToString("").take(6)
            setVerifyFieldFirst(code, clamped)
            setError(error, null)
            if (clamped.length == 6) {
                // Reaching six digits submits at once, without waiting for the button.
                verifyCode(scope, error, email, loading, clamped)
            }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        decorationBox = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The box whose index equals the current length is active. With 3 digits, index 3,
                // the fourth box, gets the thick ink border; with 6 digits no box is active.
                for (index in 0 until 6) {
                    val active = index == getVerifyCode(code).length
                    // An error overrides the active highlight and draws every box with the bad
                    // color and a 2 dp border.
                    val borderColor = if (getVerifyError(error) != null) grid.badBar else if (active) grid.ink else grid.fieldBorder
                    val borderWidth = if (active || getVerifyError(error) != null) 2.dp else 1.dp
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(grid.field)
                            .border(borderWidth, borderColor, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // getOrNull leaves the boxes past the typed length empty.
                        Text(
                            text = getVerifyCode(code).getOrNull(index)?.toString() ?: "",
                            style = TextStyle(
                                fontFamily = T.body.fontFamily,
                                fontWeight = FontWeight.Bold,
                                fontSize = 24.sp,
                                color = grid.ink
                            )
                        )
                    }
                }
            }
        }
    )

}

// Validates the signup form; when it is valid, sends a verification code to the email,
// stores the pending signup in the session and calls onCode.
internal fun submitSignup(
    scope: CoroutineScope,
    fieldKey: MutableState<String?>,
    errorMessage: MutableState<String?>,
    emailState: MutableState<String>,
    phoneState: MutableState<String>,
    officeState: MutableState<String>,
    nameState: MutableState<String>,
    termsState: MutableState<Boolean>,
    onCode: () -> Unit,
    busyState: MutableState<Boolean>,
    govState: MutableState<String>,
) {
    // The field key and message are both cleared, then the first failing check sets both. The
    // message is the stop signal tested after the when.
    setError(fieldKey, null)
    setError(errorMessage, null)
    val email = normalizeEmail(readEmail(emailState))
    // Phone is null for blank input and otherwise whatever normalizePhone returns; the later check
    // tells the two apart by looking at the raw text.
    val phone = readPhone(phoneState).trim().ifEmpty { null }?.let { normalizePhone(it) }
    when {
        // Checks run top to bottom, and only the first failure is reported: office name, person
        // name, e-mail, phone, terms. Both names need at least two characters after trimming.
        readOfficeName(officeState).trim().length < 2 -> {
            setError(fieldKey, "office")
            setError(errorMessage, "اكتب اسم المكتب.")
        }
        readPersonName(nameState).trim().length < 2 -> {
            setError(fieldKey, "name")
            setError(errorMessage, "اكتب اسمك.")
        }
        email == null -> {
            setError(fieldKey, "email")
            setError(errorMessage, INVALID_EMAIL)
        }
        !readPhone(phoneState).isBlank() && phone == null -> {
            setError(fieldKey, "phone")
            setError(errorMessage, INVALID_PHONE)
        }
        // "terms" is not a field key of SignupScreen's inputs; TermsAcceptanceRow shows this
        // message under the checkbox when it sees that key.
        !readTerms(termsState) -> {
            setError(fieldKey, "terms")
            setError(errorMessage, "وافق على شروط الاستخدام وسياسة الخصوصية للمتابعة.")
        }
    }
    if (readErrorMessage(errorMessage) != null) return
    scope.launch {
        // busy brackets only sendCode, which reports failures by returning a message.
        setBusy(busyState, true)
        // email!! holds, because a null e-mail stopped submission above.
        val sendError = sendCode(email!!)
        setBusy(busyState, false)
        if (sendError != null) {
            setError(errorMessage, sendError)
            return@launch
        }
        // The trimmed names, the chosen governorate and the normalized phone are parked for
        // verifyCode, which creates the office after the code is accepted. pendingJoin is cleared
        // so that only the signup is completed.
        AppSession.pendingEmail = email
        AppSession.pendingSignup =
            AppSession.PendingSignup(
                readOfficeName(officeState).trim(),
                readPersonName(nameState).trim(),
                readGov(govState),
                phone,
            )
        AppSession.pendingJoin = null
        onCode()
    }
}

private fun readOfficeName(state: MutableState<String>): String = state.value

private fun readPersonName(state: MutableState<String>): String = state.value

private fun readEmail(state: MutableState<String>): String = state.value

private fun readPhone(state: MutableState<String>): String = state.value

private fun readGov(state: MutableState<String>): String = state.value

private fun readTerms(state: MutableState<Boolean>): Boolean = state.value

private fun setTerms(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFieldKey(state: MutableState<String?>): String? = state.value

private fun readErrorMessage(state: MutableState<String?>): String? = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

// Builds the terms-and-privacy row, its error line and the submit button of the signup form.
@Composable
private fun ColumnScope.signupFormContent(
    coroutineScope: CoroutineScope,
    onSignupSubmit: () -> Unit,
    termsAccepted: MutableState<Boolean>,
    onOpenLink: (String) -> Unit,
    openedLink: MutableState<String?>,
    termsError: MutableState<String?>,
    fullName: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    submitPending: MutableState<Boolean>,
    signupResult: MutableState<String>,
) {
    // The agreement row and its error line come first, then the submit button.
    TermsAcceptanceRow(termsAccepted, termsError, openedLink, onOpenLink)
    // signupSubmitAction builds a handler from the states, and the trailing () runs it at once on
    // each click. The button is disabled while submitPending is true.
    Button(
        text = "أرسل رمز التأكيد",
        onClick = {
            signupSubmitAction(
                coroutineScope,
                openedLink,
                termsError,
                fullName,
                email,
                password,
                confirmPassword,
                termsAccepted,
                onSignupSubmit,
                submitPending,
                signupResult,
            )()
        },
        enabled = !readBusy(submitPending),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ColumnScope.TermsAcceptanceRow(
    termsAccepted: MutableState<Boolean>,
    termsError: MutableState<String?>,
    openedLink: MutableState<String?>,
    onOpenLink: (String) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The checkbox itself only draws. The clickable modifier flips the stored value, and the
        // clip placed before it rounds the pressed area to the box corners.
        val checked = readTerms(termsAccepted)
        val clicked = {
            setTerms(termsAccepted, !readTerms(termsAccepted))
        }
        val modifier =
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = clicked)
        CheckBox(checked = checked, modifier = modifier)
        val verticalAlignment = Alignment.CenterVertically
        Row(verticalAlignment = verticalAlignment) {
            Text(
                text = "أوافق على ",
                color = C.ink2,
                style = T.small.copy(fontSize = 14.sp),
            )
            // The links report "terms" or "privacy" to onOpenLink, the same slugs LegalScreen has
            // chip labels for.
            LinkText(
                text = "شروط الاستخدام",
                onClick = { onOpenLink("terms") },
                style = T.smallB.copy(fontSize = 14.sp),
            )
            Text(
                text = " و",
                color = C.ink2,
                style = T.small.copy(fontSize = 14.sp),
            )
            LinkText(
                text = "سياسة الخصوصية",
                onClick = { onOpenLink("privacy") },
                style = T.smallB.copy(fontSize = 14.sp),
            )
        }
    }
    // The error is shown when it belongs to the terms, or when no field is marked but an error exists.
    if (readFieldKey(openedLink) == "terms" || readFieldKey(openedLink) == null && readErrorMessage(termsError) != null) {
        // Since && binds tighter than ||, a message with a null key also shows here, for example a
        // send failure from submitSignup, which sets only the message.
        Text(
            text = readErrorMessage(termsError) ?: "",
            color = C.bad,
            style = T.small,
        )
    }
}

// Small helpers that write the remembered state of the auth screens, plus a read
// accessor for the legal screen. The screen composables are declared in other files.

private fun getLegalField(state: MutableState<String>): String = state.value

/**
 * Each setter from here on only assigns the given value; writing the state schedules recomposition
 * of whatever read it.
 */
private fun setLoginFieldFirst(state: MutableState<String>, s: String) { state.value = s }

private fun setLoginFieldSecond(state: MutableState<String>, s: String) { state.value = s }

private fun setVerifyFieldFirst(state: MutableState<String>, s: String) { state.value = s }

private fun setVerifyFieldSecond(state: MutableState<String>, s: String) { state.value = s }

private fun setVerifyFieldThird(state: MutableState<String>, s: String) { state.value = s }

/**
 * Drives the verify countdown. Writing zero flips the LaunchedEffect key in VerifyScreen.
 */
private fun setVerifyIntValue(state: MutableIntState, i: Int) { state.intValue = i }

private fun setSignupFieldFirst(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldSecond(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldThird(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldFourth(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldFifth(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldSixth(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldSeventh(state: MutableState<String>, s: String) { state.value = s }

private fun setCreateOfficeFieldFirst(state: MutableState<String>, s: String) { state.value = s }

private fun setCreateOfficeFieldSecond(state: MutableState<String>, s: String) { state.value = s }

private fun setCreateOfficeFieldThird(state: MutableState<String>, s: String) { state.value = s }

private fun setCreateOfficeFieldFourth(state: MutableState<String>, s: String) { state.value = s }

private fun setJoinFieldFirst(state: MutableState<String>, s: String) { state.value = s }

/**
 * A non-null preview moves JoinScreen to the details step, and null returns it to code entry.
 */
private fun setJoinPreview(state: MutableState<JoinPreview?>, preview: JoinPreview?) { state.value = preview }

private fun setJoinFieldSecond(state: MutableState<String>, s: String) { state.value = s }

private fun setJoinRole(state: MutableState<Role>, role: Role) { state.value = role }

private fun setJoinFieldThird(state: MutableState<String>, s: String) { state.value = s }

private fun setJoinFieldFourth(state: MutableState<String>, s: String) { state.value = s }

private fun setJoinFieldFifth(state: MutableState<String>, s: String) { state.value = s }

private fun setInviteIntValue(state: MutableIntState, i: Int) { state.intValue = i }

private fun setInviteValue(state: MutableState<Invite?>, invite: Invite?) { state.value = invite }

private fun setInviteField(state: MutableState<String>, s: String) { state.value = s }

private fun setLegalField(state: MutableState<String>, s: String) { state.value = s }
