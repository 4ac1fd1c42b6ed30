package com.seltatra.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.JoinPreview
import com.seltatra.app.data.Repo
import com.seltatra.app.data.Role
import com.seltatra.app.data.cleanJoinCode
import com.seltatra.app.data.showJoinCode
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.isNetworkError
import com.seltatra.app.ui.kit.FormScreen
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun CreateOfficeScreenLambda17_1_0_0(scope: CoroutineScope, office: MutableState<String>, person: MutableState<String>, email: MutableState<String>, consented: MutableState<Boolean>, error: MutableState<String?>) {
    // The launch lives in the composition's scope and is cancelled with it.
    scope.launch {
        CreateOfficeScreen3_2_1_1_1(office, person, email, consented, error)
    }
}

@Composable
fun JoinScreen(onBack: () -> Unit, onCode: () -> Unit, onLegal: (String) -> Unit, signedIn: Boolean, defaultName: String = "") {
    // Read once when first composed; later changes to AppSession.pendingJoin do not reset the
    // fields below.
    val pending = remember { AppSession.pendingJoin }
    val code = remember {
        mutableStateOf(pending?.code?.let { showJoinCode(it) }.orEmpty())
    }
    val preview = remember { mutableStateOf<JoinPreview?>(null) }
    val name = remember { mutableStateOf(pending?.name ?: defaultName) }
    val role = remember { mutableStateOf(pending?.role) }
    val email = remember {
        mutableStateOf(AppSession.pendingEmail.orEmpty())
    }
    val codeError = remember {
        // When the saved join carries an error, the code field is flagged again on return.
        mutableStateOf(if (pending?.let { it.error } != null) "code" else null)
    }
    val error = remember { mutableStateOf(pending?.error) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val p = JoinScreenLambda5(preview)
    // The title switches to the office name as soon as a preview exists.
    val title = if (p == null) "انضم لمكتبك" else "انضم إلى " + p.officeName
    // Keyed on the preview, so the back action is rebuilt once a preview loads or clears.
    FormScreen(title = title, onBack = remember(p, onBack) {
        {
            JoinScreenLambda25_0(p, onBack, preview)
        }
    }, footer = {
        JoinScreenLambda26(
            p,
            scope,
            signedIn,
            onCode,
            code,
            codeError,
            error,
            busy,
            preview,
            role,
            email,
            name,
            onLegal,
            this@FormScreen
        )
    }, scrollContent = {
        JoinScreenLambda27(
            p,
            signedIn,
            code,
            codeError,
            error,
            name,
            role,
            email,
            this@FormScreen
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
private fun JoinScreenCheck(scope: CoroutineScope, code: MutableState<String>, codeError: MutableState<String?>, error: MutableState<String?>, busy: MutableState<Boolean>, preview: MutableState<JoinPreview?>) {
    val raw = cleanJoinCode(JoinScreenLambda2(code))
    // The length check runs before any coroutine starts, so a malformed code never reaches the
    // network and never toggles busy.
    if (raw.length != 8) {
        JoinScreenLambda18(codeError, "code")
        JoinScreenLambda21(error, "كود المكتب من 8 حروف وأرقام، مثل K7PM-Q2XD.")
        return
    }
    scope.launch {
        // Old errors are cleared only once the request starts, so a rejected length check keeps
        // its message.
        JoinScreenLambda24(busy, true)
        JoinScreenLambda18(codeError, null)
        JoinScreenLambda21(error, null)
        try {
            JoinScreenLambda6(preview, Repo.joinPreview(raw))
        } catch (e: Exception) {
            // On the JVM, kotlinx's CancellationException is this same class, so a cancelled
            // coroutine (for example, the screen leaving composition) is rethrown here instead of
            // being shown as a code error.
            if (e is CancellationException) throw e
            JoinScreenLambda18(codeError, "code")
            JoinScreenLambda21(
                error,
                if (e.isNetworkError()) {
                    "لا يوجد اتصال بالإنترنت. تحقّق من الشبكة وحاول مرة أخرى."
                } else e.errorText()
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the busy flag never stays stuck
            // on.
            JoinScreenLambda24(busy, false)
        }
    }
}
