/*
 * Keeps the latest toast message in Compose state, null until show replaces it, so composables
 * reading text recompose.
 */
package com.seltatra.app.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Toaster { var text by mutableStateOf<String?>(null); fun show(t:String){text=t} }
