package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.AppSession
import com.seltatra.app.ui.normalizeEmail
import com.seltatra.app.ui.normalizePhone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Both are cleared first because the return below treats any set message as a failed check.
    setFieldKey(fieldKey, null)
    setErrorMessage(errorMessage, null)
    val email = normalizeEmail(readEmail(emailState))
    // A blank phone is optional and becomes null. A non-blank phone that normalizePhone rejects
    // also gives null, so the phone branch checks the raw input to tell the two apart.
    val phone = readPhone(phoneState).trim().ifEmpty { null }?.let { normalizePhone(it) }
    when {
        // Checks stop at the first failure, so only one field is flagged at a time. Names need at
        // least two characters after trimming.
        readOfficeName(officeState).trim().length < 2 -> {
            setFieldKey(fieldKey, "office")
            setErrorMessage(errorMessage, "اكتب اسم المكتب.")
        }
        readPersonName(nameState).trim().length < 2 -> {
            setFieldKey(fieldKey, "name")
            setErrorMessage(errorMessage, "اكتب اسمك.")
        }
        email == null -> {
            setFieldKey(fieldKey, "email")
            setErrorMessage(errorMessage, "الإيميل غير صحيح. اكتبه بالشكل name@example.com.")
        }
        !readPhone(phoneState).isBlank() && phone == null -> {
            setFieldKey(fieldKey, "phone")
            setErrorMessage(errorMessage, "رقم الجوال غير صحيح. اكتبه بالشكل 01XXXXXXXXX.")
        }
        !readTerms(termsState) -> {
            setFieldKey(fieldKey, "terms")
            setErrorMessage(errorMessage, "وافق على شروط الاستخدام وسياسة الخصوصية للمتابعة.")
        }
    }
    if (readErrorMessage(errorMessage) != null) return
    scope.launch {
        setBusy(busyState, true)
        // email is non-null here, since a null email sets a message and returns above.
        val sendError = sendCode(email!!)
        // Busy is cleared before the error check so it resets on failure too.
        setBusy(busyState, false)
        if (sendError != null) {
            setErrorMessage(errorMessage, sendError)
            return@launch
        }
        AppSession.pendingEmail = email
        AppSession.pendingSignup =
            AppSession.PendingSignup(
                readOfficeName(officeState).trim(),
                readPersonName(nameState).trim(),
                readGov(govState),
                phone,
            )
        // Clearing pendingJoin leaves only this signup pending.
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

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
