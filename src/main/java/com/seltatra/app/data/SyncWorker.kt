package com.seltatra.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Sends the [Outbox] (enqueued by [Outbox.kick]); asks WorkManager to retry while the network is down. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = if (Outbox.flush()) Result.success() else Result.retry()
}
