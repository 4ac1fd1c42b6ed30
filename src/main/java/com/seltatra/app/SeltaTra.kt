package com.seltatra.app

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.seltatra.app.data.AppLock
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Outbox

/** Process-wide singletons wired once the Application exists. */
class SeltaTra : Application() {
    override fun onCreate() {
        super.onCreate()
        // This comes first because AppLock and Outbox read AppSession.context.
        AppSession.init(this)

        // Gate the existing session behind biometrics and re-lock on return
        // from background (only when the toggle is on).
        AppLock.init()
        // These are process-wide events, so moving between activities does not count as going to
        // the background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) = AppLock.onBackground()
            override fun onStart(owner: LifecycleOwner) = AppLock.onForeground()
        })

        // Restore any offline-queued actions and try to push them.
        Outbox.load()
        Outbox.kick(this)
    }
}
