package com.seltatra.app.data

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide biometric lock. With biometrics available and the toggle on, the
 * existing session is gated behind Android biometrics / secure-screen
 * lock (face, fingerprint or PIN/pattern).
 *
 * Re-lock happens when the app returns from background for longer than
 * [GRACE_MS] — not when a system prompt pauses it (see [authenticating]).
 */
object AppLock {
    /**
     * Example: back after 45 s stays unlocked, while back after 61 s locks again.
     */
    private const val GRACE_MS = 60_000L
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    // True while a system biometric prompt is up, so the prompt pausing the app
    // doesn't count as backgrounding.
    @Volatile private var authenticating = false
    private var backgroundAt = 0L

    /**
     * Preferences are looked up on every access, so this only works once AppSession.init has run.
     */
    private val prefs: SharedPreferences
        get() = AppSession.context.getSharedPreferences("meamar", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("lock", false)
        set(v) { prefs.edit().putBoolean("lock", v).apply() }

    var offered: Boolean
        get() = prefs.getBoolean("lock_offered", false)
        set(v) { prefs.edit().putBoolean("lock_offered", v).apply() }

    /** Call once at app start: lock on cold start if enabled. */
    fun init() {
        // A cold start locks only when the toggle is on, because onForeground never locks without
        // an earlier onBackground.
        _locked.value = enabled
    }

    fun onBackground() { backgroundAt = SystemClock.elapsedRealtime() }

    fun onForeground() {
        // A zero backgroundAt means there was no matching onBackground, as on first start, so that
        // case never locks.
        if (enabled && !authenticating && backgroundAt > 0 &&
            SystemClock.elapsedRealtime() - backgroundAt > GRACE_MS
        ) {
            _locked.value = true
        }
        // Clearing it means a repeated onForeground without a new onBackground cannot lock.
        backgroundAt = 0
    }

    fun unlock() { _locked.value = false }

    /** Forget lock state. */
    fun reset() {
        prefs.edit().remove("lock").remove("lock_offered").apply()
        _locked.value = false
    }

    /**
     * Requires API 28 and at least one enrolled authenticator, whether biometric or screen lock.
     */
    fun available(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            BiometricManager.from(ctx).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /** True when a *biometric* (face/fingerprint) is enrolled. */
    fun hasBiometric(ctx: Context): Boolean =
        BiometricManager.from(ctx)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Show the system prompt. Calls [onResult](true, null) on success;
     * (false, null) on a user cancel; (false, message) on a real error.
     */
    fun prompt(activity: FragmentActivity, title: String, onResult: (Boolean, String?) -> Unit) {
        // Set before the prompt shows so the pause it causes is not treated as backgrounding.
        authenticating = true
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    authenticating = false
                    onResult(true, null)
                }

                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    authenticating = false
                    // Cancels pass a null message, so callers can treat them as no error.
                    val canceled = code == BiometricPrompt.ERROR_USER_CANCELED ||
                        code == BiometricPrompt.ERROR_CANCELED ||
                        code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    onResult(false, if (canceled) null else msg.toString())
                }
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("بالبصمة أو الوجه أو قفل الشاشة")
            .setAllowedAuthenticators(AUTHENTICATORS) // no negative button with device credential
            .setConfirmationRequired(false)
            .build()
        // authenticate can throw, so the flag is cleared here too; otherwise it would stay set and
        // block every later re-lock.
        runCatching { prompt.authenticate(info) }
            .onFailure {
                authenticating = false
                onResult(false, it.message)
            }
    }
}

/** The FragmentActivity hosting this context (needed by [AppLock.prompt]), if any. */
tailrec fun Context.findActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
