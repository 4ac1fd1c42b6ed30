/*
 * Keeps app-wide session state in a singleton that must be initialized before use, because the
 * context and preferences are set only by init. Supabase session-status events drive reloads: load
 * reads memberships, picks an office, caches a snapshot and publishes a SessionState, falling back
 * to that snapshot if the fetch fails. chooseOffice and signOut change preferences, then reload or
 * reset the state. The pending-workflow properties store unfinished OTP, signup and join data in
 * the same preferences file, so it outlives process death, while a connectivity callback keeps
 * online current.
 */
package com.seltatra.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.github.jan.supabase.auth.status.SessionStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Auth + tenancy + the prefs that must survive process death (OTP email,
 * pending signup/join) + network state + Cache/AppLock reset.
 */
object AppSession {

    // ── ドメイン型 ──────────────────────────────────────────
    @Serializable
    data class PendingSignup(val office: String, val name: String, val governorate: String?, val phone: String? = null)

    @Serializable
    data class PendingJoin(val code: String, val name: String, val role: Role, val error: String? = null)

    // ── state ───────────────────────────────────────────────
    private lateinit var appContext: Context
    /**
     * Only the first call runs init; calling init again would register a second network callback
     * and start a second status collector.
     */
    fun ensureInit(context: Context) { if (!::appContext.isInitialized) init(context) }
    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences("meamar", Context.MODE_PRIVATE)
        watchNetwork()
        scope.launch {
            // Statuses are compared by class plus user id, so repeated Authenticated emissions for
            // the same user cause no reload, while a different user's sign-in does.
            Supa.auth.sessionStatus
                .distinctUntilChangedBy { status ->
                    status::class to ((status as? SessionStatus.Authenticated)?.session?.user?.id)
                }
                .collect { status ->
                    when (status) {
                        is SessionStatus.Authenticated -> if (!holdRefresh) refresh()
                        is SessionStatus.NotAuthenticated -> _state.value = SessionState(ready = true, signedIn = false)
                        is SessionStatus.RefreshFailure ->
                            if (!_state.value.ready) refresh() // launch-time failure: reload via fallback
                        SessionStatus.Initializing -> Unit
                    }
                }
        }
    }
    /**
     * SupervisorJob keeps the status collector and later loads running if one child coroutine
     * fails; Main means every state write from these coroutines happens on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var prefs: SharedPreferences

    private val _state = MutableStateFlow(SessionState())
    val state = _state.asStateFlow()

    /** Bumped on cross-ViewModel changes (see [changed]); observers reload on it. */
    private val _version = MutableStateFlow(0)
    val version = _version.asStateFlow()

    private val _online = MutableStateFlow(true)
    val online = _online.asStateFlow()

    /** While set, Authenticated events don't trigger a reload. */
    @Volatile
    var holdRefresh: Boolean = false

    val context: Context get() = appContext

    // ── Load ────────────────────────────────────────────────
    fun refresh() { scope.launch { load() } }

    /**
     * If no user is signed in, this publishes a signed-out state at once. Otherwise every result
     * passes through publish, so it is dropped if the signed-in user changed during the load.
     */
    suspend fun load() {
        val user = Supa.auth.currentUserOrNull()
        if (user == null) {
            _state.value = SessionState(ready = true, signedIn = false)
            return
        }
        // A load that ends after a sign-out (or another user's sign-in) must not bring this user back.
        fun publish(s: SessionState) { if (Supa.auth.currentUserOrNull()?.id == user.id) _state.value = s }
        try {
            val all = Repo.memberships()
            val memberships = all.filter { it.status == "active" }
            val invites = all.filter { it.status == "invited" }
            val chosenId = prefs.getString("office", null)
            // The stored office id wins only if it still matches an active membership; otherwise
            // the first active one is used, and with no active memberships both chosen and office
            // stay null and nothing is cached.
            val chosen = memberships.firstOrNull { it.officeId == chosenId } ?: memberships.firstOrNull()
            val office = chosen?.let { Repo.office(it.officeId) }
            if (chosen != null) cacheMe(chosen, office)
            publish(SessionState(
                ready = true, signedIn = true, email = user.email,
                active = memberships, invites = invites,
                me = chosen, office = office))
        } catch (e: Exception) {
            // 読み込み失敗時はエラー画面にしない — キャッシュから UI 自体を起動する
            if (e is CancellationException) throw e
            // The cached snapshot stands in as the only active membership, with no invites.
            // Without a snapshot, me stays null, so only loadError describes the state.
            val cached = cachedMe()
            publish(if (cached != null)
                SessionState(ready = true, signedIn = true, email = user.email,
                    active = listOf(cached.first), invites = emptyList(),
                    me = cached.first, office = cached.second,
                    loadError = e.message)
            else
                SessionState(ready = true, signedIn = true, email = user.email,
                    loadError = e.message ?: "error"))
        }
    }

    /** 所属種別などの表示用スナップショット。 */
    @Serializable
    private data class CachedMe(val me: Membership, val office: Office?)

    private fun cacheMe(me: Membership, office: Office?) {
        prefs.edit().putString("me", appJson.encodeToString(CachedMe(me, office))).apply()
    }

    private fun cachedMe(): Pair<Membership, Office?>? {
        val raw = prefs.getString("me", null) ?: return null
        // Missing or undecodable JSON yields null instead of throwing, so a bad snapshot only
        // disables the fallback.
        val cm = runCatching { appJson.decodeFromString<CachedMe>(raw) }.getOrNull() ?: return null
        return cm.me to cm.office
    }

    // ── Transitions ─────────────────────────────────────────
    /** Signals a cross-ViewModel change, e.g. switching office. */
    fun changed() { _version.update { it + 1 } }

    fun chooseOffice(officeId: String) {
        // apply writes asynchronously, but the in-memory preferences already hold the new id when
        // load reads it; changed then makes version observers reload too.
        prefs.edit().putString("office", officeId).apply(); refresh(); changed()
    }

    suspend fun signOut() {
        // A failed remote sign-out is ignored, so local data is still cleared and the UI still
        // shows signed out.
        runCatching { Supa.auth.signOut() }
        // Only office, snapshot and join data are removed; otp_email, signup and welcome survive
        // sign-out.
        prefs.edit().remove("office").remove("me").remove("join").apply()
        AppLock.reset()
        Cache.clear()
        _state.value = SessionState(ready = true, signedIn = false)
    }

    // ── Pending workflows (process-death safe) ──────────────
    var pendingEmail: String?
        get() = prefs.getString("otp_email", null)
        set(v) { prefs.edit().putString("otp_email", v).apply() }

    /**
     * Assigning null stores a null string, which SharedPreferences treats as removing the key;
     * undecodable JSON reads back as null.
     */
    var pendingSignup: PendingSignup?
        get() = prefs.getString("signup", null)
            ?.let { runCatching { appJson.decodeFromString<PendingSignup>(it) }.getOrNull() }
        set(v) { prefs.edit().putString("signup", v?.let { appJson.encodeToString(it) }).apply() }

    var pendingJoin: PendingJoin?
        get() = prefs.getString("join", null)
            ?.let { runCatching { appJson.decodeFromString<PendingJoin>(it) }.getOrNull() }
        set(v) { prefs.edit().putString("join", v?.let { appJson.encodeToString(it) }).apply() }

    var seenWelcome: Boolean
        get() = prefs.getBoolean("welcome", false)
        set(v) { prefs.edit().putBoolean("welcome", v).apply() }

    // ── Network ─────────────────────────────────────────────
    private fun watchNetwork() {
        // Without a ConnectivityManager, online keeps its default of true and no callback is
        // registered.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        updateOnline(cm)
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Availability sets online to true at once, before capabilities are known;
            // onCapabilitiesChanged corrects it if the network lacks internet.
            override fun onAvailable(network: Network) {
                _online.value = true
                Outbox.kick(context) // reconnect: kick the outbox right away
            }
            // Losing a network doesn't force offline; the current active network is checked again
            // instead.
            override fun onLost(network: Network) { updateOnline(cm) }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                _online.value = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        })
    }
    private fun updateOnline(cm: ConnectivityManager) {
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // A missing active network gives null capabilities, which counts as offline.
        _online.value = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
