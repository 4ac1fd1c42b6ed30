package com.seltatra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltatra.app.data.appJson
import com.seltatra.app.ui.longDate
import com.seltatra.app.ui.kit.BackHeader
import com.seltatra.app.ui.kit.ChipGroup
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.serialization.builtins.ListSerializer

/** شاشة المستندات القانونية (من assets/legal.json). */
@Composable
fun LegalScreen(slug: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Read and parsed once per composition. Any missing file or malformed JSON yields an empty
    // list, so the screen shows only the fallback title.
    val docs = remember {
        runCatching {
            context.assets.open("legal.json").bufferedReader().readText()
                .let { appJson.decodeFromString(ListSerializer(LegalDoc.serializer()), it) }
        }.getOrElse { emptyList() }
    }
    // The slug argument only seeds the selection on first composition; chip taps change it
    // afterwards.
    var current by remember { mutableStateOf(slug) }
    // An unknown slug falls back to the first document. The result is null only when the list is
    // empty.
    val doc = docs.firstOrNull { it.slug == current } ?: docs.firstOrNull()
    Column(Modifier.fillMaxSize().background(C.surface)) {
        BackHeader(doc?.title ?: "الشروط والسياسات", onBack)
        // Weight keeps the header fixed while only the body scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Every slug other than "terms" and "privacy" gets the cancellation and refund label.
            ChipGroup(docs.map { it.slug }, current, { when (it) { "terms" -> "الشروط"; "privacy" -> "الخصوصية"; else -> "الإلغاء والاسترجاع" } }, { current = it }, scrollable = true)
            if (doc != null) {
                Text("آخر تحديث ${longDate(doc.updated)}", color = C.muted, style = T.small)
                doc.sections.forEach { sec ->
                    Text(sec.heading, style = T.h3)
                    sec.blocks.forEach { b ->
                        b.p?.let { Text(it, color = C.ink2, style = T.body.copy(lineHeight = 27.sp)) }
                        b.ul?.forEach { li -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Text("•", style = T.body); Text(li, color = C.ink2, style = T.body.copy(lineHeight = 27.sp))
                        } }
                    }
                }
            }
        }
    }
}
