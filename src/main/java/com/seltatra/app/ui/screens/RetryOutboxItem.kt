/*
 * Asks the shared outbox to retry one queued item by id, passing the Android context along.
 */
package com.seltatra.app.ui.screens

import android.content.Context

import com.seltatra.app.data.Outbox
import com.seltatra.app.data.OutboxItem

internal suspend fun retryOutboxItem(context: Context, item: OutboxItem) {
    Outbox.retry(context, item.id)
}
