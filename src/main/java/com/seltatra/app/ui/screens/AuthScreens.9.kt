package com.seltatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltatra.app.data.JoinPreview
import com.seltatra.app.data.Role
import com.seltatra.app.data.showJoinCode
import com.seltatra.app.data.typedJoinCode
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.FieldLabel
import com.seltatra.app.ui.kit.Mascot
import com.seltatra.app.ui.kit.OptionCard
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.kit.ltr
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T

/**
 * Two states: while preview is null the user types the office code, and once a preview exists the
 * membership form is shown. step names the field that owns the current error ("code", "name",
 * "role" or "email"), and each field shows error only when step matches it.
 */
@Composable
private fun ColumnScope.joinFormContent(
    preview: JoinPreview?,
    emailHidden: Boolean,
    joinCode: MutableState<String>,
    step: MutableState<String?>,
    error: MutableState<String?>,
    name: MutableState<String>,
    selectedRole: MutableState<Role>,
    email: MutableState<String>,
) {
    if (preview == null) {
        // حالة أولى: إدخال الكود
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Mascot(size = 130.dp)
        }
        Text("اكتب كود المكتب", style = T.title.copy(fontSize = 26.sp))
        Text(
            "اطلب الكود من صاحب المكتب، يجده في «الفريق والصلاحيات». تنضم به وتدخل بإيميلك برمز تأكيد، دون كلمة مرور.",
            style = T.body,
            color = C.ink2,
        )
        // Every edit to the code passes through typedJoinCode and clears both step and error,
        // whichever field the error belonged to.
        Field(
            value = joinCode.value,
            onValue = {
                joinCode.value = typedJoinCode(it)
                step.value = null
                error.value = null
            },
            label = "كود المكتب",
            placeholder = "K7PM-Q2XD",
            helper = "8 حروف وأرقام، مثل K7PM-Q2XD",
            error = if (step.value == "code") error.value else null,
            keyboard = KeyboardType.Ascii,
            autoFocus = true,
            mono = true,
        )
    } else {
        // حالة ثانية: بيانات العضوية
        Card(background = C.limeSoft, border = null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Tile(
                    graphic = Tb.Building,
                    background = C.lime,
                    foreground = C.ink,
                    size = 44.dp,
                )
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(preview.officeName, style = T.h3)
                    // Owner and governorate are joined with " · " and null parts are dropped. With
                    // no owner and a governorate, only the governorate shows. When both are null
                    // the string is empty and no line is drawn.
                    listOfNotNull(
                        preview.ownerName?.let { "صاحب المكتب: $it" },
                        preview.governorate,
                    ).joinToString(" · ")
                        .takeIf { it.isNotEmpty() }
                        ?.let { Text(it, style = T.small, color = C.ink2) }
                }
                Text(ltr(showJoinCode(joinCode.value)), style = T.smallB, color = C.muted)
            }
        }

        // The error is cleared only when it belongs to this field, so typing a name leaves an
        // error on another field visible. Role and email follow the same rule.
        Field(
            value = name.value,
            onValue = {
                name.value = it
                if (step.value == "name") error.value = null
            },
            label = "اسمك",
            placeholder = "مثال: م. أحمد سامي",
            error = if (step.value == "name") error.value else null,
        )

        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            FieldLabel("دورك في المكتب")
            // Each entry is destructured into a Role r and its label l.
            joinRoles.forEach { (r, l) ->
                val on = selectedRole.value == r
                OptionCard(
                    selected = on,
                    onClick = {
                        selectedRole.value = r
                        if (step.value == "role") error.value = null
                    },
                ) {
                    val chosen = selectedRole.value == r
                    Tile(
                        graphic = r.graphic,
                        background = if (chosen) C.lime else C.slate.copy(alpha = 0.16f),
                        foreground = C.ink,
                        size = 36.dp,
                    )
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(l, style = T.bodyB)
                    }
                }
            }
            // The role options have no error slot, so the role error gets its own line. A null
            // error gives an empty line.
            if (step.value == "role") {
                Text(error.value ?: "", style = T.small, color = C.bad)
            }
            Text(
                "يستطيع صاحب المكتب تغيير دورك لاحقًا. إن كان قد أضاف إيميلك بدور معيّن فستدخل به.",
                style = T.small,
                color = C.muted,
            )
        }
        // إيميلك (برمز تأكيد).
        if (!emailHidden) {
            // When emailHidden is true, this form collects no email.
            Field(
                value = email.value,
                onValue = {
                    email.value = it
                    if (step.value == "email") error.value = null
                },
                label = "الإيميل",
                placeholder = "name@gmail.com",
                helper = "يصلك عليه رمز الدخول في كل مرة",
                error = if (step.value == "email") error.value else null,
                keyboard = KeyboardType.Email,
                autoFocus = true,
            )
        }
    }
}
