package com.seltatra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.Btn
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Divider
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.Mascot
import com.seltatra.app.ui.kit.Tile
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T

// Welcome screen: a scrolling intro with the mascot, title and feature rows,
// followed by the login, join and sign-up actions.
@Composable
fun WelcomeScreen(onLogin: () -> Unit, onSignup: () -> Unit, onJoin: () -> Unit) {
    // background comes before the bar paddings so the surface colour also fills behind the status
    // and navigation bars.
    Column(
        Modifier.fillMaxSize().background(C.surface).statusBarsPadding().navigationBarsPadding(),
    ) {
        // weight(1f) gives this scrolling column the height left after the action block, so the
        // buttons stay pinned at the bottom and only the intro scrolls on short screens.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Together with the 14dp spacing this makes a 26dp gap above the mascot.
            Spacer(Modifier.height(12.dp))
            Mascot(size = 220.dp)
            Text("أهلًا بك في معمار", style = T.title, textAlign = TextAlign.Center)
            Text(
                "مصروفات المواقع والعُهد وحسابات المشاريع في مكان واحد، من موقع العمل حتى مكتب المحاسب.",
                style = T.body, color = C.ink2, textAlign = TextAlign.Center,
            )
            // Adds to the 14dp spacing for an 18dp gap before the feature rows.
            Spacer(Modifier.height(4.dp))
            // Each pair is an icon and its label, laid out as one row per entry in list order.
            listOf(
                Tb.Camera to "سجِّل المصروف بصورة الإيصال في ثوانٍ، حتى دون اتصال",
                Tb.Check to "المحاسب يراجع ويعتمد من أي مكان",
                Tb.ChartBar to "رصيد كل مشروع وكل عهدة لحظة بلحظة",
            ).forEach { (ic, label) ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Tile(ic, C.limeSoft, C.ink, 32.dp)
                    Text(label, style = T.body.copy(fontSize = 14.sp))
                }
            }
        }
        Divider()
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Button("تسجيل الدخول", onClick = onLogin, modifier = Modifier.fillMaxWidth())
            Button("انضم لمكتب بكود", onClick = onJoin, modifier = Modifier.fillMaxWidth(), variant = Btn.Outline, icon = Tb.Key)
            // The Box centres the link across the full width, since the Column aligns children to
            // the start.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                LinkText("صاحب مكتب؟ سجِّل مكتبك مجانًا", onClick = onSignup, style = T.smallB)
            }
        }
    }
}
