package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.Role

import kotlinx.coroutines.CoroutineScope

// Жөнөтүү (кирген/кирбеген бала үчүн бирдей жол)
internal fun joinAction(
    signedIn: Boolean,
    scope: CoroutineScope,
    field: MutableState<String?>,
    error: MutableState<String?>,
    code: MutableState<String>,
    role: MutableState<Role?>,
    email: MutableState<String>,
    name: MutableState<String>,
    onCode: () -> Unit,
    busy: MutableState<Boolean>
): () -> Unit = { performJoin(
    signedIn, scope, field, error, code, role, email, name, onCode, busy) }
