package com.seltatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seltatra.app.data.Role
import com.seltatra.app.ui.getLabel
import com.seltatra.app.ui.kit.Radio
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T

// Selecting a role clears the error shown on the role step.
private fun joinScreenOptionSelected(
    role: Role,
    selectedRoleState: MutableState<Role?>,
    stepState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    setJoinScreenSelectedRole(selectedRoleState, role)
    // Errors raised on other steps stay in place; only the "role" step's error is cleared by a new
    // pick.
    if (joinScreenStep(stepState) == "role") {
        setJoinScreenError(errorState, null)
    }
}

@Composable
private fun ColumnScope.joinScreenOptionContent(
    role: Role,
    selectedRoleState: MutableState<Role?>,
    s: String,
) {
    // The text column has weight 1f, so it fills the width left after the radio and 12dp gap.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Checked only when the stored role equals this option's role, so a null selection leaves
        // every option unchecked.
        Radio(selected = joinScreenSelectedRole(selectedRoleState) == role)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = getLabel(role), style = T.bodyB)
            // s is drawn muted beneath the role label.
            Text(
                text = s,
                color = C.muted,
                style = T.small,
            )
        }
    }
}
