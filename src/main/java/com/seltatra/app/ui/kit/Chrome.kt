/*
 * Shared Compose building blocks for app screens: headers, a scrolling page body, form and detail
 * scaffolds, a bottom sheet, a confirm dialog, a connectivity banner and a bottom navigation bar.
 * rememberLoader ties a Loader to the caller's composition scope and calls load again whenever
 * AppSession.version emits a new value. Loaded then picks data, error or loading output from that
 * same Loader. OfflineBanner reads two shared flows, AppSession.online and Outbox.items, so it
 * recomposes whenever either changes.
 */
package com.seltatra.app.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Outbox
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T

/**
 * Screens reach this through rememberAction. If no provider sits higher in the tree, a read falls
 * back to a Toaster built by the default lambda, and that Toaster is not the one any provider
 * supplies.
 */
val LocalToast: ProvidableCompositionLocal<Toaster> = compositionLocalOf { Toaster() }

/**
 * A fixed 110dp bottom inset, kept separate from Page's own bottom default of 120dp.
 */
val BottomSpace = PaddingValues(bottom = 110.dp)

// Reloads whenever the loader changes or the session version is bumped.
@Composable
fun <D> rememberLoader(vararg keys: Any?, fetch: suspend () -> D): Loader<D> {
    val scope = rememberCoroutineScope()
    // A new Loader is built only when the keys change. The fetch lambda is captured once at
    // creation, so a fetch that changes while the keys stay equal keeps running the old lambda.
    val loader = remember(*keys) { Loader(scope, fetch) }
    val version by AppSession.version.collectAsState()
    // The effect restarts, cancelling its previous run, on first composition, on each new Loader
    // and on each new version value; each run calls load once. The scope passed in lives as long
    // as this call site stays composed.
    LaunchedEffect(loader, version) { loader.load() }
    return loader
}

@Composable
fun <D> Loaded(loader: Loader<D>, content: @Composable (D) -> Unit) {
    // Checks run in order. Non-null data is shown even when error is also set, error shows only
    // when data is null, and with both null the loading state shows. The early returns stop more
    // than one branch from emitting.
    loader.data?.let { content(it); return }
    loader.error?.let { ErrorState(it) { loader.load() }; return }
    Loading()
}

@Composable
fun rememberAction(): Action {
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // No remember keys: the Action keeps the scope and toaster from the first composition, so a
    // later change of LocalToast does not reach it.
    return remember { Action(scope, toaster) }
}

@Composable
fun TopHeader(
    title: String,
    sub: String? = null,
    kicker: String? = null,
    avatar: String? = null,
    dark: Boolean = false,
    onAvatar: (() -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text column take all leftover width, so the action and avatar keep
        // their natural size at the trailing end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            kicker?.let {
                Text(
                    it,
                    color = C.muted,
                    style = T.small,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
            }
            Text(
                title,
                style = T.display,
                maxLines = 2,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
            sub?.let { Text(it, color = C.ink2, style = T.small.copy(fontSize = 14.sp)) }
        }
        action?.invoke()
        // The avatar appears only when onAvatar is non-null; passing an avatar string alone shows
        // nothing.
        onAvatar?.let {
            Spacer(Modifier.width(8.dp))
            // Clipping to 50 percent corners before clickable keeps the touch ripple inside the
            // round shape.
            Box(Modifier.clip(RoundedCornerShape(50)).clickable(onClickLabel = "حسابي", onClick = it)) { Avatar(avatar, dark, 44.dp) }
        }
    }
}

@Composable
fun BackHeader(title: String, onBack: () -> Unit, sub: String? = null, action: (@Composable () -> Unit)? = null) {
    // statusBarsPadding comes before height, so the 60dp bar sits below the status-bar inset
    // rather than being squeezed into it.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(60.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(Tb.chevronRight, "رجوع", onClick = onBack)
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Text(
                title,
                style = T.h3.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            sub?.let {
                Text(
                    it,
                    style = T.small.copy(fontSize = 12.sp),
                    color = C.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // This 44dp slot is reserved even when action is null, so the trailing width stays the
        // same and the centred title does not shift between screens.
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) { action?.invoke() }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Page(
    modifier: Modifier = Modifier,
    refreshing: Boolean = false,
    onRefresh: (() -> Unit)? = null,
    gap: Dp = 16.dp,
    bottom: Dp = 120.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The body is built as a lambda so the same column can be shown bare or inside the refresh
    // box. The padding sits after verticalScroll, so it scrolls with the content, and the bottom
    // padding leaves room after the last item.
    val body: @Composable () -> Unit = {
        Column(
            modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = bottom),
            verticalArrangement = Arrangement.spacedBy(gap),
            content = content,
        )
    }
    // Pull-to-refresh is added only when onRefresh is given. Without it, refreshing is ignored,
    // and the caller's modifier always lands on the Column, never on the refresh box.
    if (onRefresh != null) {
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) { body() }
    } else body()
}

@Composable
fun FormScreen(
    title: String,
    onBack: () -> Unit,
    sub: String? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // imePadding on the outer column shrinks the space when the keyboard opens. Only the weighted
    // middle column scrolls, so the footer stays pinned just above the keyboard.
    Column(Modifier.fillMaxSize().background(C.surface).imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BackHeader(title, onBack, sub)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(18.dp), content = content)
        footer?.let {
            Divider()
            // The navigation-bar inset is applied only here; without a footer, the form adds no
            // bottom inset of its own.
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = it)
        }
    }
}

@Composable
fun DetailScreen(
    title: String,
    onBack: () -> Unit,
    sub: String? = null,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(C.surface), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BackHeader(title, onBack, sub, action)
        // This content column does not scroll. Content gets the weighted space under the header
        // and must handle its own scrolling.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sheet(onDismiss: () -> Unit, title: String, sub: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // With skipPartiallyExpanded, the sheet opens straight to its full height instead of stopping
    // half-way.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, containerColor = C.surface, contentColor = C.ink, scrimColor = C.scrim) {
        // The whole sheet body scrolls, headline included. imePadding lifts fields above the
        // keyboard inside the scroll area.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(start = 16.dp, end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = T.h3, textAlign = TextAlign.Center)
                sub?.let { Text(it, color = C.muted, style = T.small, textAlign = TextAlign.Center) }
            }
            content()
        }
    }
}

@Composable
fun Confirm(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit, danger: Boolean = false, dismiss: String = "إلغاء") {
    // Pressing confirm calls onDismiss before onConfirm, so the caller can hide the dialog first
    // and then act. The danger flag only swaps the confirm button's variant.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(confirm, { onDismiss(); onConfirm() }, variant = if (danger) Btn.Danger else Btn.Dark, fill = true) },
        dismissButton = { Button(dismiss, onDismiss, variant = Btn.Outline, fill = true) },
        title = { Text(title, style = T.h3) },
        text = { Text(text, color = C.ink2, style = T.body) },
        containerColor = C.surface,
    )
}

@Composable
fun OfflineBanner() {
    val online by AppSession.online.collectAsState()
    // Only items whose error is null count as waiting. For example, offline with 3 items of which
    // 1 has an error gives a count of 2 in the first message. Online with only errored items hides
    // the banner.
    val pending by Outbox.items.collectAsState()
    // Hidden while online with nothing left to send.
    if (online && pending.count { it.error == null } == 0) return
    Row(
        Modifier.fillMaxWidth().background(if (online) C.accent else C.ink)
            .statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ic(if (online) Tb.cloudUpload else Tb.wifiOff, 18.dp, Color.White)
        // The same filter as the visibility check, recomputed here for the message text.
        val pendingCount = pending.count { it.error == null }
        // Offline with a waiting count of zero gives the second message. Online only gets this far
        // with a count of at least 1, so the third branch never shows zero; a count of exactly 1
        // takes the singular wording.
        val msg = when {
            !online && pendingCount > 0 -> "لا يوجد إنترنت · ما تسجّله محفوظ على الجوال (${pendingCount} بانتظار الإرسال) ويُرسل فور عودة الاتصال"
            !online -> "لا يوجد إنترنت · يمكنك تسجيل المصروفات وتُرسل فور عودة الاتصال"
            else -> "جارٍ إرسال ${pendingCount} ${if (pendingCount == 1) "مصروف محفوظ" else "مصروفات محفوظة"}…"
        }
        Text(msg, Modifier.weight(1f), color = Color.White, style = T.small.copy(fontSize = 12.sp))
    }
}

@Composable
fun BottomBar(items: List<NavItem>, current: String?, onAssistant: (() -> Unit)? = null, onSelect: (NavItem) -> Unit) {
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShadowSurface(Modifier.weight(1f)) {
            Row(Modifier.fillMaxWidth().padding(6.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                items.forEach { item ->
                    val active = current == item.route
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(26.dp))
                            .background(if (active) C.accentSoft else Color.Transparent)
                            .clickable { onSelect(item) }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Box {
                            Ic(item.icon, 24.dp, C.ink)
                            // The badge is drawn only for positive counts. Its start padding
                            // pushes it off the icon's top-end corner.
                            if (item.badge > 0) CountBadge(item.badge, Modifier.align(Alignment.TopEnd).padding(start = 14.dp))
                        }
                        Text(item.label, style = T.tiny.copy(fontSize = 11.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium), maxLines = 1)
                    }
                }
            }
        }
        onAssistant?.let {
            // The assistant button appears only when onAssistant is given. A 32dp radius on a 64dp
            // box makes it round, and the semantics line gives screen readers a label for the
            // icon-only button.
            ShadowSurface(Modifier.size(64.dp), radius = 32.dp) {
                Box(Modifier.fillMaxSize().clickable(onClickLabel = "المساعد", onClick = it).semantics { contentDescription = "المساعد" }, contentAlignment = Alignment.Center) {
                    Ic(Tb.sparkles, 26.dp, C.ink)
                }
            }
        }
    }
}
