package com.seltatra.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.CheckBox
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.CoroutineScope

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
    signupResult: MutableState<String?>,
) {
    TermsAcceptanceRow(termsAccepted, termsError, openedLink, onOpenLink)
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
            )
        },
        enabled = signupSubmitEnabled(submitPending),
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
        val checked = signupTermsChecked(termsAccepted)
        // The current state is read again at click time instead of using checked, so the toggle
        // starts from the latest value.
        val clicked = {
            setSignupTermsChecked(termsAccepted, !signupTermsChecked(termsAccepted))
        }
        // Clip comes before clickable so the click ripple stays inside the 6dp rounded corners
        // instead of spreading over a square area.
        val modifier =
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = clicked)
        CheckBox(checked = checked, modifier = modifier)
        val verticalAlignment = Alignment.CenterVertically
        // The inner Row makes the sentence one child of the outer Row, so the 10dp spacing applies
        // only between the checkbox and the text.
        Row(verticalAlignment = verticalAlignment) {
            // Trailing and leading spaces in the plain pieces separate the words from the links,
            // since each piece is its own composable.
            Text(
                text = "أوافق على ",
                color = C.ink2,
                style = T.small.copy(fontSize = 14.sp),
            )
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
    if (signupOpenedLink(openedLink) == "terms" || signupOpenedLink(openedLink) == null && signupTermsError(termsError) != null) {
        // The fallback is needed because the condition also passes when openedLink is "terms" with
        // no error set, and an empty line is then drawn.
        Text(
            text = signupTermsError(termsError) ?: "",
            color = C.bad,
            style = T.small,
        )
    }
}
