package com.seltatra.app.ui.screens

import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Role
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Pending-review count for the nav badge, recounted whenever the session
// version changes.
object ReviewBadge {
    /**
     * Internal so ReviewBadgeWatchCollector can publish; the UI only reads the read-only count.
     */
    internal val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    suspend fun watch(officeId: String?, role: Role?) {
        // Re-count whenever the session version changes.
        AppSession.version.collect(ReviewBadgeWatchCollector(role, officeId))
    }
}
