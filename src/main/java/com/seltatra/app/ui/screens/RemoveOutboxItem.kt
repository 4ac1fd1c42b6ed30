/*
 * Removes one queued outbox item from the shared outbox by its id.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.Outbox
import com.seltatra.app.data.OutboxItem

internal suspend fun removeOutboxItem(item: OutboxItem) {
    Outbox.remove(item.id)
}
