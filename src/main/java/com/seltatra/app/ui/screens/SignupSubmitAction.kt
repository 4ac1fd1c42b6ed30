/*
 * Builds a no-argument lambda that forwards the captured scope, state holders and callbacks to
 * submitSignup. Nothing is submitted until the lambda is invoked.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The lambda captures the MutableState holders themselves, not their current values.
 */
internal fun signupSubmitAction(
    scope: CoroutineScope,
    field: MutableState<String?>,
    error: MutableState<String?>,
    email: MutableState<String>,
    phone: MutableState<String>,
    office: MutableState<String>,
    name: MutableState<String>,
    terms: MutableState<Boolean>,
    onCode: () -> Unit,
    busy: MutableState<Boolean>,
    gov: MutableState<String>,
) = { submitSignup(scope, field, error, email, phone, office, name, terms, onCode, busy, gov) }
