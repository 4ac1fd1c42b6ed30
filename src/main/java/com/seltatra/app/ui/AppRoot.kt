/*
 * Chooses the whole screen tree from the session state: a spinner until the session is ready, then
 * the sign-in graph, the main office graph or the no-office graph. Whichever is shown, the lock
 * screen and a snack bar host are drawn above it. Each graph owns its own nav controller and picks
 * its own start route. The main graph picks bottom-bar tabs by role, hands its screens one Ctx
 * built from the member, office, invites, offices and controller, and wraps tab roots in
 * status-bar padding. A Toaster provided through LocalToast collects messages that an effect
 * forwards to the snack bar, and enableLock turns the lock on through the device prompt.
 */
package com.seltatra.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.seltatra.app.data.AppLock
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Membership
import com.seltatra.app.data.Office
import com.seltatra.app.data.Outbox
import com.seltatra.app.data.Role
import com.seltatra.app.data.findActivity
import com.seltatra.app.ui.icons.Tb
import com.seltatra.app.ui.kit.BottomBar
import com.seltatra.app.ui.kit.Confirm
import com.seltatra.app.ui.kit.LocalToast
import com.seltatra.app.ui.kit.Loading
import com.seltatra.app.ui.kit.NavItem
import com.seltatra.app.ui.kit.OfflineBanner
import com.seltatra.app.ui.kit.Toaster
import com.seltatra.app.ui.screens.AccountScreen
import com.seltatra.app.ui.screens.AccountantHome
import com.seltatra.app.ui.screens.AddMemberScreen
import com.seltatra.app.ui.screens.AssistantSoonScreen
import com.seltatra.app.ui.screens.ClientHome
import com.seltatra.app.ui.screens.CreateOfficeScreen
import com.seltatra.app.ui.screens.CustodyScreen
import com.seltatra.app.ui.screens.DeleteAccountScreen
import com.seltatra.app.ui.screens.EngineerHome
import com.seltatra.app.ui.screens.ExpenseFormScreen
import com.seltatra.app.ui.screens.GiveCustodyScreen
import com.seltatra.app.ui.screens.InviteScreen
import com.seltatra.app.ui.screens.JoinScreen
import com.seltatra.app.ui.screens.LegalScreen
import com.seltatra.app.ui.screens.LockScreen
import com.seltatra.app.ui.screens.LoginScreen
import com.seltatra.app.ui.screens.MyCustodyScreen
import com.seltatra.app.ui.screens.MyProjectsScreen
import com.seltatra.app.ui.screens.NewProjectScreen
import com.seltatra.app.ui.screens.OutboxScreen
import com.seltatra.app.ui.screens.OwnerHome
import com.seltatra.app.ui.screens.PersonCustodyScreen
import com.seltatra.app.ui.screens.ProjectScreen
import com.seltatra.app.ui.screens.ProjectsScreen
import com.seltatra.app.ui.screens.ReviewBadge
import com.seltatra.app.ui.screens.ReviewDetailScreen
import com.seltatra.app.ui.screens.ReviewScreen
import com.seltatra.app.ui.screens.SettingsScreen
import com.seltatra.app.ui.screens.SignupScreen
import com.seltatra.app.ui.screens.TeamScreen
import com.seltatra.app.ui.screens.TreasuryScreen
import com.seltatra.app.ui.screens.VerifyScreen
import com.seltatra.app.ui.screens.WelcomeScreen
import com.seltatra.app.ui.theme.C
import kotlinx.coroutines.delay

/**
 * The tree above the navigation: session state decides which graph is shown,
 * with the biometric lock screen and the snack bar host on top.
 */
@Composable
fun AppRoot() {
    // collectAsState recomposes AppRoot on every session change, so the when below chooses the
    // graph again each time.
    val session by AppSession.state.collectAsState()

    // Remembered so the same Toaster survives recomposition; screens reach it through LocalToast
    // and set its text.
    val toaster = remember { Toaster() }
    val snack = remember { SnackbarHostState() }

    // Keyed on the text, so each new non-null message restarts the effect, shows it and then
    // clears it. A newer message cancels the one still showing. Resetting to null lets the same
    // message set twice in a row show twice.
    LaunchedEffect(toaster.text) {
        toaster.text?.let {
            snack.showSnackbar(it)
            toaster.text = null
        }
    }

    CompositionLocalProvider(LocalToast provides toaster) {
        Box(Modifier.fillMaxSize().background(C.surface)) {
            when {
                // Until the session is ready nothing is known about sign-in, so only the spinner
                // shows.
                !session.ready -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { Loading() }

                // A signed-out user gets the auth graph whatever me or office hold.
                !session.signedIn -> AuthGraph()

                // The !! below rest on this check of both me and office. Keyed on the office, so
                // switching office (accept, join, switch) starts its graph afresh at home.
                session.me != null && session.office != null -> key(session.office!!.id) { MainGraph(
                    me = session.me!!,
                    office = session.office!!,
                    invites = session.invites,
                    offices = session.active,
                ) }

                else -> NoOfficeGraph(session.invites, session.loadError)
            }
            // Drawn after the graph inside the same Box, so it covers it. It needs both ready and
            // signedIn, so a locked flag never hides the sign-in screens or the spinner.
            val locked by AppLock.locked.collectAsState()
            if (locked && session.ready && session.signedIn) {
                LockScreen(
                    name = session.me?.fullName,
                    office = session.office?.name,
                )
            }
            // Drawn last so snacks sit above the lock screen too, lifted 96dp above the
            // navigation-bar inset.
            SnackbarHost(
                snack,
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 96.dp),
                snackbar = appSnackbar,
            )
        }
    }
}

@Composable
private fun AuthGraph() {
    // Remembered inside this graph, so when AppRoot switches to another graph this controller is
    // dropped and a new one starts at its start route.
    val nav = rememberNavController()
    // Every welcome action sets seenWelcome, so later signed-out visits start at login while that
    // flag holds.
    val start = if (AppSession.seenWelcome) "login" else "welcome"
    NavHost(nav, startDestination = start, modifier = Modifier.fillMaxSize()) {
        composable("welcome") {
            WelcomeScreen(
                onLogin = { AppSession.seenWelcome = true; nav.navigate("login") },
                onSignup = { AppSession.seenWelcome = true; nav.navigate("signup") },
                onJoin = { AppSession.seenWelcome = true; nav.navigate("join") })
        }
        composable("login") {
            // popUpTo("login") without inclusive keeps login under signup, so back from signup
            // returns to login rather than stacking another copy.
            LoginScreen(
                onVerify = { nav.navigate("verify") },
                onSignup = { nav.navigate("signup") { popUpTo("login") } },
                onJoin = { nav.navigate("join") })
        }
        composable("join") {
            JoinScreen(
                onExit = { nav.popBackStack() },
                onVerify = { nav.navigate("verify") },
                onLegal = { nav.navigate("legal/$it") },
                embedded = false,
            )
        }
        composable("signup") {
            // Going to login from signup pops up to and including the old login, so the new login
            // replaces it and the stack does not grow with each switch.
            SignupScreen(
                onExit = { nav.popBackStack() },
                onVerify = { nav.navigate("verify") },
                onLegal = { nav.navigate("legal/$it") },
                onLogin = { nav.navigate("login") { popUpTo("login") { inclusive = true } } })
        }
        composable("verify") { VerifyScreen(onExit = { nav.popBackStack() }) }
        // A missing slug falls back to "terms".
        composable("legal/{slug}") { e ->
            LegalScreen(e.arguments?.getString("slug") ?: "terms") { nav.popBackStack() }
        }
    }
}

/** A signed-in account with no office: a load error, a pending invite or join,
 *  or nothing yet. */
@Composable
private fun NoOfficeGraph(invites: List<Membership>, loadError: String?) {
    val nav = rememberNavController()
    // A pending join wins only when there is no load error. For example, with an error, a pending
    // join and one invite, the graph starts at invite. With an error and no invites it starts at
    // create, which receives the error.
    val start = when {
        loadError == null && AppSession.pendingJoin != null -> "join"
        invites.isNotEmpty() -> "invite"
        else -> "create"
    }
    NavHost(nav, startDestination = start, modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        // onBack is null because this is the graph's root; onNone moves on to creating an office.
        composable("invite") { InviteScreen(invites = invites, onBack = null, onLegal = { nav.navigate("legal/$it") }, onNone = { nav.navigate("create") }) }
        composable("create") { CreateOfficeScreen(loadError) { nav.navigate("join") } }
        composable("join") {
            // Exit clears pendingJoin. When join was the start route, popBackStack returns false,
            // so the graph navigates to create instead of leaving an empty host.
            JoinScreen(
                onExit = { AppSession.pendingJoin = null; if (!nav.popBackStack()) nav.navigate("create") },
                onVerify = {},
                onLegal = { nav.navigate("legal/$it") },
                embedded = true,
            )
        }
        composable("legal/{slug}") { e -> LegalScreen(e.arguments?.getString("slug") ?: "terms") { nav.popBackStack() } }
    }
}

// Bottom-bar tabs per role.
private fun tabsFor(role: Role, reviewCount: Int): List<NavItem> = when (role) {
    // The route strings must match composable routes in MainGraph, since showBar compares them
    // with the current route. Only the review tab carries the count.
    Role.Owner, Role.Accountant -> listOf(
        NavItem("home", "الرئيسية", Tb.home),
        NavItem("review", "المراجعة", Tb.clipboardCheck, reviewCount),
        NavItem("projects", "المشاريع", Tb.folder),
        NavItem("custody", "العُهد", Tb.wallet),
        NavItem("treasury", "الخزينة", Tb.buildingBank),
    )

    Role.Engineer, Role.Supervisor -> listOf(
        NavItem("home", "الرئيسية", Tb.home),
        NavItem("myprojects", "مشاريعي", Tb.folder),
        NavItem("mycustody", "كشف العهدة", Tb.wallet),
    )

    // A client gets no tabs, and any() on an empty list is false, so the bar never shows for
    // clients.
    Role.Client -> emptyList()
}

@Composable
private fun MainGraph(
    me: Membership,
    office: Office,
    invites: List<Membership>,
    offices: List<Membership>,
) {
    val nav = rememberNavController()
    // Rebuilt when any input changes, for example a new invites list, so screens see current
    // session values. Otherwise the same object is kept across recompositions.
    val ctx = remember(me, office, invites, offices, nav) { Ctx(me, office, nav, invites, offices) }
    val entry by nav.currentBackStackEntryAsState()
    // Null before the first destination is set, and then no tab matches.
    val route = entry?.destination?.route

    // The pending-review count feeds the review tab's badge.
    val reviewCount by ReviewBadge.count.collectAsState()
    // Restarts when the office or role changes. Non-staff roles never call watch.
    LaunchedEffect(office.id, me.role) {
        if (me.role.isStaff) ReviewBadge.watch(office.id, me.role)
    }
    val tabs = tabsFor(me.role, reviewCount)
    // The route is the pattern string, so detail routes such as "project/{id}" never match a tab
    // and hide the bar.
    val showBar = tabs.any { it.route == route }

    // Biometric offer, once, only when the device can lock.
    val context = LocalContext.current
    val toast = LocalToast.current
    var offerLock by remember { mutableStateOf(false) }
    // AppLock.offered is set before the dialog appears, so later entries into this graph skip the
    // offer while that flag holds. Leaving the graph within the 1200 ms delay cancels the effect
    // before the flag is set, so the offer comes again next time.
    LaunchedEffect(Unit) {
        if (!AppLock.offered && !AppLock.enabled && AppLock.available(context)) {
            delay(1200)
            AppLock.offered = true
            offerLock = true
        }
    }
    if (offerLock) {
        // Confirming passes no onDone to enableLock, so the outcome reaches the user only through
        // the toaster.
        Confirm(
            title = "افتح معمار ببصمتك أو وجهك؟",
            text = "حتى لا يفتح أحد حسابات المكتب من جوالك غيرك. جوالك نفسه يتحقق من بصمتك أو وجهك، ولا يصلنا منهما شيء. تستطيع إيقافه من «حسابي».",
            confirm = "تفعيل",
            dismiss = "لاحقًا",
            onConfirm = { enableLock(context, toast) },
            onDismiss = { offerLock = false },
        )
    }

    // While the banner shows (offline, or queued work waiting), the page starts
    // below it and consumes the status-bar inset itself.
    val online by AppSession.online.collectAsState()
    val queued by Outbox.items.collectAsState()
    // Queued items that carry an error do not count. For example, online with two queued items
    // that both failed shows no banner.
    val banner = !online || queued.any { it.error == null }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OfflineBanner()
        // weight(1f) gives the pages the height left under the banner. Consuming the status-bar
        // inset there makes TabPage's statusBarsPadding add nothing, since the banner already sits
        // at the top.
        Box(
            Modifier
                .weight(1f)
                .then(if (banner) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier),
        ) {
            // Every graph entry starts at home. Tab switches go through ctx.tab from the bottom
            // bar.
            NavHost(nav, startDestination = "home", modifier = Modifier.fillMaxSize()) {
        composable("home") {
            TabPage {
                // The home content is chosen by role, while the route stays "home" for all roles.
                when (me.role) {
                    Role.Owner -> OwnerHome(ctx)
                    Role.Accountant -> AccountantHome(ctx)
                    Role.Engineer, Role.Supervisor -> EngineerHome(ctx)
                    Role.Client -> ClientHome(ctx)
                }
            }
        }
        composable("review") { TabPage { ReviewScreen(ctx) } }
        // owner is a Boolean argument defaulting to false. id is a required path segment, so the
        // !! holds for any route that matched.
        composable(
            "review/{id}?owner={owner}",
            arguments = listOf(navArgument("owner") { type = androidx.navigation.NavType.BoolType; defaultValue = false }),
        ) { e ->
            ReviewDetailScreen(ctx, e.arguments?.getString("id")!!, e.arguments?.getBoolean("owner") ?: false)
        }
        composable("projects") { TabPage { ProjectsScreen(ctx) } }
        composable("myprojects") { TabPage { MyProjectsScreen(ctx) } }
        composable("project/{id}") { e -> ProjectScreen(ctx, e.arguments?.getString("id")!!) }
        composable("project-new") { NewProjectScreen(ctx) }
        composable("custody") { TabPage { CustodyScreen(ctx) } }
        composable("custody/{member}") { e -> PersonCustodyScreen(ctx, e.arguments?.getString("member")!!) }
        // member is optional and arrives as null when the route has no member.
        composable(
            "give?member={member}",
            arguments = listOf(navArgument("member") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null }),
        ) { e -> GiveCustodyScreen(ctx, e.arguments?.getString("member")) }
        composable("mycustody") { TabPage { MyCustodyScreen(ctx) } }
        // All three arguments are optional strings and are null when absent from the route.
        composable(
            "expense?project={project}&edit={edit}&outbox={outbox}",
            arguments = listOf(
                navArgument("project") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null },
                navArgument("edit") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null },
                navArgument("outbox") { type = androidx.navigation.NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { e ->
            ExpenseFormScreen(
                ctx,
                e.arguments?.getString("project"),
                e.arguments?.getString("edit"),
                e.arguments?.getString("outbox"),
            )
        }
        composable("treasury") { TabPage { TreasuryScreen(ctx) } }
        composable("team") { TeamScreen(ctx) }
        composable("team-new") { AddMemberScreen(ctx) }
        composable("settings") { SettingsScreen(ctx) }
        composable("account") { AccountScreen(ctx) }
        composable("account-delete") { DeleteAccountScreen(ctx) }
        composable("assistant") { AssistantSoonScreen(ctx) }
        // The embedded join shows the signed-in name and exits through ctx.back.
        composable("join") {
            JoinScreen(onExit = { ctx.back() }, onVerify = {}, onLegal = { nav.navigate("legal/$it") }, embedded = true, signedIn = me.fullName)
        }
        composable("outbox") { OutboxScreen(ctx) }
        // With no invite left it returns to the previous screen; accepting one switches office.
        composable("invites") { InviteScreen(invites = invites, onBack = { nav.popBackStack() }, onLegal = { nav.navigate("legal/$it") }, onNone = { nav.popBackStack() }) }
        composable("legal/{slug}") { e ->
            LegalScreen(e.arguments?.getString("slug") ?: "terms") { nav.popBackStack() }
        }
            }
            // The bar is drawn over the bottom of the NavHost inside the same Box, not beside it,
            // so pages keep the full height.
            if (showBar) {
                Box(Modifier.align(Alignment.BottomCenter)) {
                    // Only engineers and supervisors get the assistant button.
                    val assistant = me.role.let {
                        // The parentheses make the if yield a function value rather than read as a
                        // block; other roles pass null.
                        if (it == Role.Engineer || it == Role.Supervisor) ({ ctx.go("assistant") }) else null
                    }
                    BottomBar(tabs, route, onAssistant = assistant) { ctx.tab(it.route) }
                }
            }
        }
    }
}

/** Turns the biometric lock on: the device prompt must succeed before it is
 *  remembered. */
fun enableLock(context: Context, toast: Toaster, onDone: (Boolean) -> Unit = {}) {
    // Without an activity no prompt can be shown, so the function returns at once and onDone is
    // never called.
    val activity = context.findActivity() ?: return
    AppLock.prompt(activity, "تفعيل الفتح بالبصمة أو الوجه") { ok, message ->
        val shown = if (ok) {
            // The lock is remembered only after the prompt succeeds.
            AppLock.enabled = true
            "سيُطلب منك فتح معمار بالبصمة أو الوجه."
        } else {
            message
        }
        // A failure may come with a null message. Then nothing is shown, but onDone still receives
        // false.
        if (shown != null) toast.show(shown)
        onDone(ok)
    }
}

@Composable
private fun TabPage(content: @Composable () -> Unit) {
    // Tab roots pad themselves below the status bar; detail routes get no padding from here.
    Box(Modifier.fillMaxSize().statusBarsPadding()) { content() }
}
