package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.seltatra.app.data.Invite
import com.seltatra.app.data.JoinPreview
import com.seltatra.app.data.Role

// Small helpers that write the remembered state of the auth screens, plus a read
// accessor for the legal screen. The screen composables are declared in other files.

private fun getLegalField(state: MutableState<String>): String = state.value

/**
 * Each setter replaces the whole string as given. Nothing is trimmed or validated here, so callers
 * must pass the text exactly as it should be stored.
 */
private fun setLoginFieldFirst(state: MutableState<String>, s: String) { state.value = s }

private fun setLoginFieldSecond(state: MutableState<String>, s: String) { state.value = s }

private fun setVerifyFieldFirst(state: MutableState<String>, s: String) { state.value = s }

private fun setVerifyFieldSecond(state: MutableState<String>, s: String) { state.value = s }

private fun setVerifyFieldThird(state: MutableState<String>, s: String) { state.value = s }

/**
 * Writes intValue rather than value, so the Int is kept without boxing. Composables that read this
 * state recompose after the write.
 */
private fun setVerifyIntValue(state: MutableIntState, i: Int) { state.intValue = i }

private fun setSignupFieldFirst(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldSecond(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldThird(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldFourth(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldFifth(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldSixth(state: MutableState<String>, s: String) { state.value = s }

private fun setSignupFieldSeventh(state: MutableState<String>, s: String) { state.value = s }

private fun setCreateOfficeFieldFirst(state: MutableState<String>, s: String) { state.value = s }

private fun setCreateOfficeFieldSecond(state: MutableState<String>, s: String) { state.value = s }

private fun setCreateOfficeFieldThird(state: MutableState<String>, s: String) { state.value = s }

private fun setCreateOfficeFieldFourth(state: MutableState<String>, s: String) { state.value = s }

private fun setJoinFieldFirst(state: MutableState<String>, s: String) { state.value = s }

/**
 * Passing null clears the preview, and readers then see no preview.
 */
private fun setJoinPreview(state: MutableState<JoinPreview?>, preview: JoinPreview?) { state.value = preview }

private fun setJoinFieldSecond(state: MutableState<String>, s: String) { state.value = s }

/**
 * The parameter is non-null, so this state always holds some Role and has no cleared form.
 */
private fun setJoinRole(state: MutableState<Role>, role: Role) { state.value = role }

private fun setJoinFieldThird(state: MutableState<String>, s: String) { state.value = s }

private fun setJoinFieldFourth(state: MutableState<String>, s: String) { state.value = s }

private fun setJoinFieldFifth(state: MutableState<String>, s: String) { state.value = s }

/**
 * Same unboxed intValue write as the verify counter.
 */
private fun setInviteIntValue(state: MutableIntState, i: Int) { state.intValue = i }

/**
 * Null clears the held invite, so readers must handle an absent invite.
 */
private fun setInviteValue(state: MutableState<Invite?>, invite: Invite?) { state.value = invite }

private fun setInviteField(state: MutableState<String>, s: String) { state.value = s }

private fun setLegalField(state: MutableState<String>, s: String) { state.value = s }
