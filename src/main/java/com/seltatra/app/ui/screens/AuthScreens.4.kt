package com.seltatra.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.normalizeEmail
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.FormScreen
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    // A null result means the address failed the format check, and nothing is launched.
    val e = normalizeEmail(getLoginEmail(emailState))
    if (e == null) {
        setLoginError(
            errorState,
            "\u0627\u0644\u0625\u064a\u0645\u064a\u0644 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d. \u0627\u0643\u062a\u0628\u0647 \u0628\u0627\u0644\u0634\u0643\u0644 name@example.com."
        )
        return
    }
    scope.launch {
        // Earlier errors and the unregistered flag are cleared before the network calls, so only
        // this attempt's outcome is shown.
        setLoginBusy(busyState, true)
        setLoginError(errorState, null)
        setLoginUnregistered(unregisteredState, false)
        try {
            if (!Repo.canSignIn(e)) {
                setLoginError(
                    errorState,
                    "\u0647\u0630\u0627 \u0627\u0644\u0625\u064a\u0645\u064a\u0644 \u063a\u064a\u0631 \u0645\u0633\u062c\u064e\u0651\u0644 \u0644\u062f\u0649 \u0623\u064a \u0645\u0643\u062a\u0628."
                )
                setLoginUnregistered(unregisteredState, true)
                return@launch
            }
            val sendError = sendCode(e)
            if (sendError != null) {
                setLoginError(errorState, sendError)
                return@launch
            }
            // The login flow alone is recorded here; clearing the signup and join values keeps
            // stale data from an earlier flow out of the next screen.
            AppSession.pendingEmail = e
            AppSession.pendingSignup = null
            AppSession.pendingJoin = null
            onCode()
        } catch (ex: Exception) {
            // Cancellation, such as the screen leaving composition, is rethrown so it is not shown
            // to the user as a failed sign-in.
            if (ex is CancellationException) throw ex
            setLoginError(errorState, errorText(ex))
        } finally {
            // Runs on every path, including the early returns and cancellation, so the button
            // never stays in its loading state.
            setLoginBusy(busyState, false)
        }
    }
}

@Composable
fun VerifyScreen(onBack: () -> Unit) {
    // Falls back to an empty string when no email is pending.
    val s: String = AppSession.pendingEmail ?: ""
    val emailState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val infoState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val cooldownState = remember { mutableIntStateOf(60) }
    val scope = rememberCoroutineScope()

    val firstFocusRequester = remember { FocusRequester() }
    // Counts the wait down once per second while it is above zero.
    LaunchedEffect(getVerifyWait(cooldownState) > 0) {
        while (getVerifyWait(cooldownState) > 0) {
            delay(1000L)
            setVerifyWait(cooldownState, getVerifyWait(cooldownState) - 1)
        }
    }
    // Focus the code field on arrival.
    LaunchedEffect(Unit) { runCatching { firstFocusRequester.requestFocus() } }

    FormScreen(title = "", onBack = onBack, bottom = {
        val verifyOnClick = remember(scope, s) {
            { verify(scope, errorState, s, busyState, getVerifyCode(emailState)) }
        }
        Button(
            text = "\u062f\u062e\u0648\u0644",
            onClick = verifyOnClick,
            modifier = Modifier.fillMaxWidth(),
            loading = getVerifyBusy(busyState),
            enabled = getVerifyCode(emailState).length == 6,
        )
    }) {
        verifyScreenContent(s, onBack, scope, firstFocusRequester, emailState, errorState, busyState, infoState, cooldownState)
    }
}

private fun getVerifyCode(state: MutableState<String>): String = state.value

private fun getVerifyError(state: MutableState<String?>): String? = state.value
