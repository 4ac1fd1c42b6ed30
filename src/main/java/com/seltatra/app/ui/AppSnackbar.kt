package com.seltatra.app.ui

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T

/** Snackbar of the app root: dark ink container with white message text. */
internal val appSnackbar: @Composable (SnackbarData) -> Unit = { data ->
  Snackbar(containerColor = C.ink, contentColor = Color.White) {
    // The explicit colour overrides any colour in T.small, keeping the message white on C.ink.
    Text(data.visuals.message, color = Color.White, style = T.small)
  }
}
