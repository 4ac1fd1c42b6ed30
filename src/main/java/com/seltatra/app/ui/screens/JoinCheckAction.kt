package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.JoinPreview

import kotlinx.coroutines.CoroutineScope

// ── Кодду текшерүү
internal fun joinCheckAction(
    scope: CoroutineScope,
    code: MutableState<String>,
    field: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    preview: MutableState<JoinPreview?>
): () -> Unit = { joinCheck(scope, code, field, error, busy, preview) }
