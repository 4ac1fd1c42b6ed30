package com.seltatra.app.data

import java.io.File

/**
 * Tiny on-disk JSON cache: one `<key>.json` file per key under filesDir/cache.
 */
object Cache {
    /**
     * The directory is recreated on every access, so put still works after clear.
     */
    private val dir: File get() = File(AppSession.context.filesDir, "cache").apply { mkdirs() }

    /**
     * The key is used directly as the file name. Failures are captured in the returned Result, and
     * get returns null for a missing or unreadable file.
     */
    fun put(key: String, json: String) = runCatching { File(dir, "$key.json").writeText(json) }

    fun get(key: String): String? = runCatching {
        File(dir, "$key.json").let { if (it.exists()) it.readText() else null }
    }.getOrNull()

    fun clear() { runCatching { dir.deleteRecursively() } }
}
