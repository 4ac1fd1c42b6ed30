package com.seltatra.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Repo
import com.seltatra.app.data.Supa
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.authError
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.isNetworkError
import com.seltatra.app.ui.maskedEmail
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.Note
import com.seltatra.app.ui.kit.ltr
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T

import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.providers.builtin.Email
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun okMessage(state: MutableState<String?>): String? {
    return state.value
}

private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun cooldownSeconds(state: MutableIntState): Int {
    return state.intValue
}

private fun verifyCode(scope: CoroutineScope, errorState: MutableState<String?>, email: String, busyState: MutableState<Boolean>, token: String) {
    val clean = token
    // Only the length is checked here; "12345" is rejected before any network call.
    if (clean.length != 6) {
        setError(errorState, "الرمز من 6 أرقام.")
        return
    }
    scope.launch {
        setBusy(busyState, true)
        setError(errorState, null)
        // Both pending values are read once, before any suspension, so later changes to AppSession
        // do not affect this attempt.
        val pendingSignup = AppSession.pendingSignup
        val pendingJoin = AppSession.pendingJoin
        // نوقف تحديث الجلسة ما دام هناك تسجيل أو انضمام معلّق يجب إكماله أولًا.
        AppSession.holdRefresh = pendingSignup != null || pendingJoin != null
        try {
            if (isReviewAccount(email)) {
                // حساب المراجعة: يُستخدم الرمز ككلمة مرور لتسجيل الدخول مباشرة.
                Supa.auth.signInWith(Email) { this.email = email; password = token }
            } else {
                Supa.auth.verifyEmailOtp(type = OtpType.Email.EMAIL, email = email, token = token)
            }
            // The code is verified at this point, so the email is cleared even if the join or
            // office creation below fails.
            AppSession.pendingEmail = null
            // A pending join takes precedence; when both are pending, the signup is left untouched
            // and the launch returns here.
            if (pendingJoin != null) {
                // الانضمام بالرمز بعد نجاح التحقق.
                var joinedId: String? = null
                try {
                    joinedId = Repo.joinWithCode(pendingJoin.code, pendingJoin.name, pendingJoin.role)
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine still stops; every other failure
                    // only records its message on the pending join.
                    if (e is CancellationException) throw e
                    // فشل الانضمام: نُبقي الطلب المعلّق مع رسالة الخطأ.
                    AppSession.pendingJoin = pendingJoin.copy(errorMessage = errorText(e))
                }
                // The hold is lifted before choosing an office or refreshing, so the session can
                // update again.
                AppSession.holdRefresh = false
                if (joinedId != null) {
                    AppSession.pendingJoin = null
                    AppSession.chooseOffice(joinedId)
                } else {
                    AppSession.refresh()
                }
                return@launch
            }

            // إنشاء المكتب للتسجيل المعلّق؛ عند الفشل نُحدّث الجلسة بدل اختيار مكتب.
            if (pendingSignup != null) {
                // The signup is cleared before creating the office, so a failed creation is not
                // attempted again by this path.
                AppSession.pendingSignup = null
                val newId: String? = runCatching {
                    Repo.createOffice(pendingSignup.office, pendingSignup.name, pendingSignup.governorate, pendingSignup.phone)
                }.getOrNull()
                AppSession.holdRefresh = false
                if (newId != null) AppSession.chooseOffice(newId) else AppSession.refresh()
            } else {
                AppSession.refresh()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown rather than shown as an auth error.
            if (e is CancellationException) throw e
            AppSession.holdRefresh = false
            val raw = e.message
            // A missing message falls back to "invalid" for authError.
            val msg = if (isNetworkError(e)) "لا يوجد اتصال بالإنترنت. تحقّق من الشبكة وحاول مرة أخرى." else authError(raw ?: "invalid")
            setError(errorState, msg)
            // Busy is reset only on failure; on success it stays true.
            setBusy(busyState, false)
        }
    }
}

@Composable
private fun ColumnScope.verifyScreenForm(email: String, onChangeEmail: () -> Unit, scope: CoroutineScope, requester: FocusRequester, tokenState: MutableState<String?>, errorState: MutableState<String?>, busyState: MutableState<Boolean>, okState: MutableState<String?>, cooldownState: MutableIntState) {
    Text(text = "أدخل الرمز", style = T.title.copy(fontSize = 28.sp))
    val sentText = "أرسلنا لك رمزًا من 6 أرقام إلى إيميلك ${ltr(maskedEmail(email))}. إن لم تجده فابحث في الرسائل غير المرغوب فيها (Spam)."
    Text(text = sentText, color = C.ink2, style = T.body)
    LinkText(text = "تغيير الإيميل", onClick = onChangeEmail, style = T.smallB)
    // حقول الرمز تُعرض من اليسار إلى اليمين.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        verifyScreenFields(requester, scope, email, tokenState, errorState, busyState)
    }
    val errorMessage = errorMessage(errorState)
    if (errorMessage != null) {
        Note(text = errorMessage, tone = Tone.Bad)
    }
    val okMessage = okMessage(okState)
    if (okMessage != null) {
        Note(text = okMessage, tone = Tone.Ok)
    }
    if (cooldownSeconds(cooldownState) > 0) {
        // 7 seconds are shown as "0:07".
        val format = String.format("0:%02d", cooldownSeconds(cooldownState))
        Text(text = "يمكنك طلب رمز جديد بعد ${ltr(format)}", color = C.muted, style = T.small.copy(fontSize = 14.sp))
    } else {
        // Keyed on scope and email, so a changed email gets a new resend callback.
        val onResend = remember(scope, email) { { resendCode(scope, email, okState, cooldownState, errorState) } }
        LinkText(text = "أرسل رمزًا جديدًا", onClick = onResend, style = T.smallB)
    }
}
