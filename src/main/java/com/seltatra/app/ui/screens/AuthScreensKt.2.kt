package com.seltatra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part of the screens file holds the six-digit verification code field of the
// verify screen: its digit normalisation, its boxed digit display, and the launch of
// the check. The members below are declared in other parts of the file:
//   private fun codeText(code: MutableState<String>): String
//   private fun errorText(error: MutableState<String?>): String?
//   private fun verifyCode(scope: CoroutineScope, error: MutableState<String?>, expected: String, loading: MutableState<Boolean>, entered: String)
//   private fun setCode(code: MutableState<String>, value: String)
//   fun setError(error: MutableState<String?>, value: String?)
@Composable
private fun VerifyCodeField(
    focus: FocusRequester,
    scope: CoroutineScope,
    expected: String,
    code: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    val grid = C
    // The decoration box never draws the inner field, so the raw text and cursor stay hidden and
    // only the six boxes show the digits.
    BasicTextField(
        value = codeText(code),
        onValueChange = { raw: String ->
            // Arabic-Indic digits are mapped to their ASCII counterparts
            val english = raw.map { if (it in '\u0660'..'\u0669') it - 1584 else it }
            val digitsOnly = english.filter { it.isDigit() }
            val clamped = digitsOnly.joinToString("").take(6)
            setCode(code, clamped)
            setError(error, null)
            if (clamped.length == 6) {
                // Verification runs on every edit that leaves exactly six digits, so replacing one
                // digit of a full code checks it again; a longer paste is cut to its first six
                // digits first.
                verifyCode(scope, error, expected, loading, clamped)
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
                for (index in 0 until 6) {
                    // The active box is the next empty slot; once all six digits are entered, no
                    // index reaches the length and no box is highlighted.
                    val active = index == codeText(code).length
                    // An error outranks the active highlight and colours every box.
                    val borderColor = if (errorText(error) != null) grid.badBar else if (active) grid.ink else grid.fieldBorder
                    val borderWidth = if (active || errorText(error) != null) 2.dp else 1.dp
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(grid.field)
                            .border(borderWidth, borderColor, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Boxes past the entered length show an empty string.
                        Text(
                            text = codeText(code).getOrNull(index)?.toString() ?: "",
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

private fun verifyOnDone(
    scope: CoroutineScope,
    expected: String,
    code: MutableState<String>,
    errorCount: MutableIntState,
    loading: MutableState<Boolean>
) {
    // The check runs in the caller's scope and stops if that scope is cancelled.
    scope.launch { verifyCodeAsync(expected, code, errorCount, loading) }
}
