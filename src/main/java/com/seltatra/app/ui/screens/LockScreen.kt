/*
 * A full-screen lock gate: LockScreen draws the cover, and it calls the private unlock helper once
 * automatically and again on each button tap. unlock first clears the screen's error. If AppLock
 * reports no available method, it disables the lock and unlocks. If there is no FragmentActivity,
 * it unlocks directly. Otherwise it hands off to AppLock.prompt and either unlocks on success or
 * writes the failure message back into the screen's error state. Back presses and the logout
 * dialog never call AppLock.unlock.
 */
package com.seltatra.app.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.seltatra.app.R
import com.seltatra.app.data.AppLock
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.findActivity
import com.seltatra.app.ui.Tone
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.Button
import com.seltatra.app.ui.kit.Confirm
import com.seltatra.app.ui.kit.Ic
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.Note
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * شاشة القفل — تغطي التطبيق بالكامل عند تفعيل قفل الشاشة
 * ([AppLock]). تَعرض هويّة المستخدم وتطلب البصمة/الوجه عبر [AppLock]
 * قبل فتح التطبيق. زر الرجوع يخرج للخلفية بدل كشف المحتوى (لا يُفك القفل).
 */
@Composable
fun LockScreen(name: String?, office: String?) {
    val context = LocalContext.current
    // The activity is remembered per context, so findActivity runs again only if the context
    // changes; a null result makes unlock open without showing a prompt.
    val activity = remember(context) { context.findActivity() }
    val scope = rememberCoroutineScope()
    // Both the automatic attempt and the button write failures here through the same callback, so
    // only the latest message is ever shown.
    var error by remember { mutableStateOf<String?>(null) }
    var showLogout by remember { mutableStateOf(false) }

    // محاولة فتح تلقائية بعد ظهور القفل بتأخير يسير.
    LaunchedEffect(Unit) {
        // Keying the effect on Unit runs this attempt once each time the screen enters
        // composition, not on every recomposition; the prompt appears 250 ms after the screen
        // does.
        delay(250)
        unlock(context, activity) { error = it }
    }

    // زر الرجوع وهذه الشاشة مكشوفة: ندفع التطبيق للخلفية بدل كشف المحتوى.
    BackHandler { activity?.moveTaskToBack(true) }

    // يَبتلع لمس ما تحت الشاشة فلا يَصل إلى محتوى التطبيق.
    val noInteraction = remember { MutableInteractionSource() }

    // The clickable with an empty onClick and no indication consumes taps anywhere in the column
    // without drawing a ripple.
    Column(
        Modifier
            .fillMaxSize()
            .background(C.surface)
            .clickable(
                interactionSource = noInteraction,
                indication = null,
                onClick = {},
            )
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painterResource(R.drawable.logo),
            "معمار",
            Modifier.height(72.dp),
        )
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier
                .size(84.dp)
                .clip(CircleShape)
                .background(C.lime),
            contentAlignment = Alignment.Center,
        ) {
            Ic(Tb.fingerprint, 42.dp, C.ink)
        }
        Text("معمار مقفول", textAlign = TextAlign.Center, style = T.title)
        // Null parts are dropped before joining. Both present gives "name · office", one present
        // gives just that value, and both null gives an empty string, so the fallback prompt is
        // shown instead.
        Text(
            listOfNotNull(name, office).joinToString(" · ").ifEmpty { "افتحه ببصمتك أو وجهك" },
            color = C.ink2,
            textAlign = TextAlign.Center,
            style = T.body,
        )
        // The note exists only while error is non-null, and it disappears as soon as the next
        // attempt starts.
        error?.let { Note(it, Tone.Bad) }

        Spacer(Modifier.height(8.dp))
        // The label depends on AppLock.hasBiometric, but both labels run the same unlock path.
        Button(
            if (AppLock.hasBiometric(context)) "افتح بالبصمة أو الوجه" else "افتح بقفل الشاشة",
            onClick = { unlock(context, activity) { error = it } },
            modifier = Modifier.fillMaxWidth(),
            icon = Tb.fingerprint,
        )

        // تسجيل الخروج من شاشة القفل بعد التأكيد، دون فك القفل.
        LinkText(
            "تسجيل الخروج",
            onClick = { showLogout = true },
            color = C.muted,
            style = T.smallB,
        )
    }
    if (showLogout) {
        // The sign-out runs in the remembered coroutine scope, so it is cancelled if LockScreen
        // leaves composition before it finishes.
        Confirm(
            title = "تسجيل الخروج؟",
            text = "ستحتاج إلى رمز تأكيد يصل إلى إيميلك للدخول مرة أخرى. ما سجّلته دون إنترنت يبقى محفوظًا على الجوال.",
            confirm = "تسجيل الخروج",
            onConfirm = { scope.launch { AppSession.signOut() } },
            onDismiss = { showLogout = false },
            danger = true,
        )
    }
}

/** يفتح قفل الشاشة عبر البصمة/الوجه، ويُمرّر رسالة الخطأ إن فشل. */
private fun unlock(context: Context, activity: FragmentActivity?, onError: (String?) -> Unit) {
    // The error is cleared before any branch, so an earlier failure message disappears even when
    // this attempt unlocks without a prompt.
    onError(null)
    if (!AppLock.available(context)) {
        // لا توجد طريقة قفل في الجهاز — يُعطَّل القفل ويُفتح التطبيق.
        AppLock.enabled = false
        AppLock.unlock()
        return
    }
    if (activity == null) {
        // لا نشاط يُظهر نافذة الوجه/البصمة — يُفتح القفل.
        AppLock.unlock()
        return
    }
    // The prompt result comes back through a callback: success unlocks, and failure passes the
    // message to onError, which the screen stores as its error note.
    AppLock.prompt(
        activity = activity,
        title = "افتح معمار",
        onResult = { ok, message ->
            if (ok) AppLock.unlock() else onError(message)
        },
    )
}
