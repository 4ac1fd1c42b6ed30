package com.seltatra.app.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.isNetworkError
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

/**
 * The outbox: expenses captured while there is no signal. Persisted to a json
 * file in the app's own storage and flushed by [SyncWorker] when connectivity
 * returns. Receipt photos are kept on disk until the item has been sent.
 */
object Outbox {

    private val lock = Mutex()
    private val _items = MutableStateFlow<List<OutboxItem>>(emptyList())
    val items: StateFlow<List<OutboxItem>> = _items.asStateFlow()

    private val serializer = ListSerializer(OutboxItem.serializer())

    private val dir get() = File(AppSession.context.filesDir, "outbox").apply { mkdirs() }
    private val file get() = File(dir, "items.json")

    fun load() {
        // A missing or unparsable file yields an empty outbox.
        _items.value = runCatching {
            appJson.decodeFromString(serializer, file.readText())
        }.getOrDefault(emptyList())
    }

    private fun save(list: List<OutboxItem>) {
        // The file is written first, so a failed write throws and leaves the in-memory list
        // unchanged.
        file.writeText(appJson.encodeToString(serializer, list))
        _items.value = list
    }

    /** Receipt bytes that must survive until the upload succeeds. */
    fun keepReceipt(bytes: ByteArray, isPdf: Boolean): String {
        val ext = if (isPdf) "pdf" else "jpg"
        val f = File(dir, "${UUID.randomUUID()}.$ext")
        f.writeBytes(bytes)
        return f.absolutePath
    }

    suspend fun add(context: Context, item: OutboxItem) {
        lock.withLock { save(_items.value + item) }
        kick(context)
    }

    suspend fun remove(id: String) = lock.withLock {
        _items.value.find { it.id == id }?.receiptFile?.let { File(it).delete() }
        save(_items.value.filterNot { it.id == id })
    }

    /** Clear a stuck error so the next sync attempt tries again. */
    suspend fun retry(context: Context, id: String) {
        lock.withLock { save(_items.value.map { if (it.id == id) it.copy(error = null) else it }) }
        kick(context)
    }

    private suspend fun update(item: OutboxItem) = lock.withLock {
        save(_items.value.map { if (it.id == item.id) item else it })
    }

    /** Wake the sync worker once connected, if any item is still sendable. */
    fun kick(context: Context) {
        // With only errored rows there is nothing to send, so no work is queued.
        if (_items.value.none { it.error == null }) return
        val work = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()
        // The unique name makes a new request chain after any pending flush instead of running
        // alongside it.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("outbox", ExistingWorkPolicy.APPEND_OR_REPLACE, work)
    }

    /**
     * Send every queued item. Returns false if the network is still down.
     */
    suspend fun flush(): Boolean = withContext(Dispatchers.IO) {
        // Works on a snapshot taken at start; rows with an error are skipped until retry clears
        // it.
        for (item in _items.value.filter { it.error == null }) {
            var current = item
            try {
                val path = current.receiptFile
                if (path != null && current.uploadedPath == null) {
                    val uploaded = Repo.uploadReceipt(current.officeId, File(path).readBytes(), current.isPdf)
                    // Persist the uploaded path before submitting, so that if the submit fails,
                    // the next flush skips the receipt upload and reuses this path.
                    current = current.copy(uploadedPath = uploaded)
                    update(current)
                }
                val editId = current.editId
                if (editId != null) Repo.resubmitExpense(editId, current.input, current.uploadedPath)
                else Repo.submitExpense(current.officeId, current.input, current.uploadedPath, current.draft)
                remove(current.id)
            } catch (e: Exception) {
                // Cancellation must propagate; otherwise a stopped worker would be recorded as an
                // error on the row.
                if (e is CancellationException) throw e
                // A dead network is not the row's fault: stop instead of
                // marking the row as failed.
                if (e.isNetworkError()) return@withContext false
                // Uses current, not item, so an error row keeps any uploadedPath already obtained.
                update(current.copy(error = e.errorText()))
            }
        }
        // Reached only when the loop completes; an early network-error return skips this
        // notification.
        withContext(Dispatchers.Main) { AppSession.changed() }
        true
    }
}
