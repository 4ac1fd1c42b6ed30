package com.seltatra.app.data

import android.content.Context
import com.seltatra.app.R
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.exception.NoSessionFoundException
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.Storage
import io.github.jan.supabase.storage.storage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

/** The app's Json: server rows may carry more columns than the models read. */
val appJson = Json { ignoreUnknownKeys = true }

/** Where the app's own links point. */
const val APP_ORIGIN = "https://seltatra.app"

/** Named RPC arguments; nulls are sent as null, enums by their serial name. */
fun params(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to arg(v) })

private fun arg(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Enum<*> -> appJson.encodeToJsonElement(serializer(v.javaClass), v)
    is List<*> -> JsonArray(v.map(::arg))
    else -> error("unsupported RPC argument: $v")
}

/** The Supabase client, pointed at the backend named in res/values/config.xml. */
object Supa {
    private val client = createSupabaseClient(
        AppSession.context.getString(R.string.supabase_url),
        AppSession.context.getString(R.string.supabase_key),
    ) {
        install(Auth) { sessionManager = PrefsSessionManager }
        install(Postgrest)
        install(Functions)
        install(Storage)
    }

    val db: Postgrest get() = client.postgrest
    val auth: Auth get() = client.auth
    val functions: Functions get() = client.functions
    val storage: Storage get() = client.storage

    fun userId(): String? = auth.currentUserOrNull()?.id
}

/**
 * Keeps the session in the app's SharedPreferences, as supabase-kt does on Android (auth-kt-jvm
 * would use java.util.prefs), so a restart stays signed in.
 */
private object PrefsSessionManager : SessionManager {
    private val prefs get() = AppSession.context.getSharedPreferences("supabase", Context.MODE_PRIVATE)
    private val json = Json(appJson) { encodeDefaults = true }

    override suspend fun saveSession(session: UserSession) {
        prefs.edit().putString("session", json.encodeToString(UserSession.serializer(), session)).apply()
    }

    override suspend fun loadSession(): UserSession =
        json.decodeFromString(UserSession.serializer(), prefs.getString("session", null) ?: throw NoSessionFoundException())

    override suspend fun deleteSession() {
        prefs.edit().remove("session").apply()
    }
}
