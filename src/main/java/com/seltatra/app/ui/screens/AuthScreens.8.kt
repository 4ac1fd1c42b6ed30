package com.seltatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.JoinPreview
import com.seltatra.app.data.Repo
import com.seltatra.app.data.Role
import com.seltatra.app.data.cleanJoinCode
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.isNetworkError
import com.seltatra.app.ui.normalizeEmail
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the preview if one is shown, otherwise runs the callback.
private fun handlePreviewAction(
  preview: JoinPreview?,
  onCode: () -> Unit,
  joinPreview: MutableState<JoinPreview?>,
) {
  if (preview != null) {
    joinPreview.value = null
  } else {
    onCode()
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
  // Both are cleared first because the check below reads message.value to decide whether to stop,
  // so a stale message would otherwise block every later attempt.
  fieldError.value = null
  message.value = null

  val code = cleanJoinCode(joinCode.value)
  val role = joinRole.value
  val email = normalizeEmail(joinEmail.value)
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
  // The checks form an else-if chain, so only the first failing field (name, then role, then
  // email) is flagged and reported.
  if (message.value != null) return

  scope.launch {
    busy.value = true
    try {
      if (signedIn) {
        AppSession.pendingJoin = null
        AppSession.chooseOffice(
          Repo.joinWithCode(code, joinName.value.trim(), role!!)
        )
      } else {
        val err = sendCode(email!!)
        // A null result from sendCode counts as success; anything else is the error text shown to
        // the user.
        if (err == null) {
          AppSession.pendingEmail = email
          // The signup is cleared so that only this join is pending when onCode runs.
          AppSession.pendingSignup = null
          AppSession.pendingJoin = AppSession.PendingJoin(code, joinName.value.trim(), role!!)
          onCode()
        } else {
          message.value = err
        }
      }
    } catch (e: Exception) {
      // Cancellation is rethrown so the coroutine actually stops and is not shown to the user as
      // an error.
      if (e is CancellationException) throw e
      message.value = if (isNetworkError(e)) "لا يوجد اتصال بالإنترنت. تحقّق من الشبكة وحاول مرة أخرى." else errorText(e)
    } finally {
      // This runs on success, failure and cancellation, so the button never stays busy.
      busy.value = false
    }
  }
}

@Composable
private fun ColumnScope.joinFormContent(
  preview: JoinPreview?, scope: CoroutineScope, signedIn: Boolean,
  onCode: () -> Unit, joinCode: MutableState<String>, joinRole: MutableState<Role?>,
  joinEmail: MutableState<String>, joinPreview: MutableState<JoinPreview?>,
  joinName: MutableState<String>, joinMsg: MutableState<String?>,
  joinFieldError: MutableState<String?>, joinWorking: MutableState<Boolean>, onLink: (String) -> Unit
) {
  when {
    // Continue stays disabled until the cleaned code is exactly 8 characters.
    preview == null -> Button("متابعة", JoinContinueAction(scope, joinCode, joinFieldError, joinMsg, joinWorking, joinPreview), Modifier.fillMaxWidth(), busy = joinWorking.value, enabled = cleanJoinCode(joinCode.value).length == 8)
    else -> {
      // General message, shown here only when it isn't tied to a specific field.
      if (joinFieldError.value == null) joinMsg.value?.let { msg -> Text(msg, color = C.bad, style = T.small) }
      val joinText = if (signedIn) "انضم للمكتب" else "أرسل رمز التأكيد"
      Button(joinText, { performJoin(signedIn, scope, joinFieldError, joinMsg, joinCode, joinRole, joinEmail, joinName, onCode, joinWorking) }, Modifier.fillMaxWidth(), busy = joinWorking.value)
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text("بالانضمام توافق على ", color = C.muted, style = T.small)
        LinkText("الشروط", { onLink("terms") }, style = T.smallB)
        Text(" و", color = C.muted, style = T.small)
        LinkText("الخصوصية", { onLink("privacy") }, style = T.smallB)
      }
    }
  }
}
