/*
 * Gives the Robolectric tests a way to act as other people's phones against the local backend over
 * raw HTTP, and builds a seeded office and UI helpers on top of that. Backend.call is the single
 * HTTP path that token, rpc and rows all funnel through, and it throws on any refused request, so
 * a backend error key shows up in the exception message. Seed works in declaration order: the
 * owner signs in and creates the office, fetches its join code, then each role joins with that
 * code, and only after that does init fill in every Person.id. launch signs the app's own client
 * in before the Compose helpers wait on the screen, and network(true) must be called before the
 * app will send anything.
 */
package com.seltatra.app

// Test helper shared by the tests: the running Supabase stand-in (stubs/start.sh) over HTTP,
// people signed in with the code from its mailbox, an office seeded through the backend's own RPCs,
// and MainActivity launched with the app's own client signed in.

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.Supa
import com.seltatra.app.data.params
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.providers.builtin.OTP
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric

object Backend {
    /**
     * Base address of the local server; every path passed to call is appended to it as is.
     */
    private const val URL = "http://127.0.0.1:54321"
    /**
     * One client, reused for every request in the process.
     */
    private val http = HttpClient.newHttpClient()

    /**
     * bytes defaults to the body's bytes, so JSON callers pass only body and uploads pass raw
     * bytes with their content type; when both are null, as for a GET, no body is sent.
     */
    fun call(method: String, path: String, body: String? = null, token: String? = null,
             bytes: ByteArray? = body?.toByteArray(), type: String = "application/json"): String {
        val req = HttpRequest.newBuilder(URI(URL + path))
            .header("apikey", "seltatra-local-anon-key").header("Content-Type", type)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, bytes?.let { HttpRequest.BodyPublishers.ofByteArray(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        // Any status of 400 or above throws IllegalStateException carrying the method, path,
        // status and response body. The tests' fails helpers look for the backend's error key in
        // that message.
        check(res.statusCode() < 400) { "$method $path: ${res.statusCode()} ${res.body()}" }
        return res.body()
    }

    /**
     * Eight characters of a random UUID keep addresses distinct, so every Seed gets fresh users
     * even when the same tag is used twice.
     */
    fun email(tag: String) = "$tag-${UUID.randomUUID().toString().take(8)}@test.example"

    /** The last sign-in code the stand-in "mailed" to [email]. */
    fun code(email: String): String =
        obj(call("GET", "/mail?email=" + URLEncoder.encode(email, "UTF-8")))["code"]!!.jsonPrimitive.content

    /** Signs [email] in by code, as another phone would; returns the access token. */
    fun token(email: String): String {
        // create_user lets a new address get an account. This request must come before
        // code(email), because that call reads the code this request caused to be recorded.
        call("POST", "/auth/v1/otp", """{"email":"$email","create_user":true}""")
        // Exchanges the freshly recorded code for a session, whose access_token becomes this
        // person's bearer token for every later call.
        val s = call("POST", "/auth/v1/verify", """{"type":"email","email":"$email","token":"${code(email)}"}""")
        return obj(s)["access_token"]!!.jsonPrimitive.content
    }

    /**
     * params builds the JSON body from the pairs. The reply is trimmed and its surrounding quotes
     * removed, so a scalar result such as a quoted id comes back bare, while an object reply stays
     * JSON for obj to parse.
     */
    fun rpc(token: String, fn: String, vararg args: Pair<String, Any?>): String =
        call("POST", "/rest/v1/rpc/$fn", params(*args).toString(), token).trim().removeSurrounding("\"")

    /**
     * Reads through the REST path with the caller's token, so only rows that person may see come
     * back; the reply must be a JSON array or parsing throws.
     */
    fun rows(token: String, query: String): JsonArray = Json.parseToJsonElement(call("GET", "/rest/v1/$query", token = token)).jsonArray

    fun obj(s: String): JsonObject = Json.parseToJsonElement(s).jsonObject
}

/**
 * Creating a Person signs it in at once through Backend.token, so construction needs the server
 * up.
 */
class Person(val email: String, val name: String) {
    val token = Backend.token(email)
    /**
     * Filled in by Seed's init from the office memberships; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var id: String
}

/** An office with its owner, accountant, engineer and supervisor, all active. */
class Seed {
    val owner = Person(Backend.email("owner"), "منى المالكة")
    val office = Backend.rpc(owner.token, "create_office", "p_name" to "مكتب الاختبار", "p_owner_name" to owner.name,
        "p_governorate" to "القاهرة", "p_phone" to null)
    /**
     * Needs office, so it must stay below it: property initializers run top to bottom, and the
     * join calls below use this code.
     */
    val code = Backend.rpc(owner.token, "office_join_code", "p_office" to office)
    val accountant = join("accountant", "أحمد المحاسب")
    val engineer = join("engineer", "كريم المهندس")
    val supervisor = join("supervisor", "سعيد المشرف")

    /**
     * Runs after every member has joined, so each membership row can be matched by email to its
     * Person. first throws if a row's email belongs to none of the four.
     */
    init {
        Backend.rows(owner.token, "memberships?office_id=eq.$office&select=id,email").forEach { m ->
            val email = m.jsonObject["email"]!!.jsonPrimitive.content
            listOf(owner, accountant, engineer, supervisor).first { it.email == email }.id = m.jsonObject["id"]!!.jsonPrimitive.content
        }
    }

    private fun join(role: String, name: String) = Person(Backend.email(role), name).also {
        Backend.rpc(it.token, "join_with_code", "p_code" to code, "p_full_name" to name, "p_role" to role)
    }

    /**
     * Arguments go in the order petty, accountant, custody; the tests rely on this order when they
     * pass three numbers.
     */
    fun limits(petty: Double, accountant: Double, custody: Double) =
        Backend.rpc(owner.token, "update_limits", "p_office" to office, "p_petty" to petty, "p_accountant" to accountant, "p_custody" to custody)

    /** A project run by the engineer with the supervisor on its team; returns its id. */
    fun project(name: String, vararg items: String): String = Backend.rpc(owner.token, "create_project",
        "p_office" to office, "p_name" to name, "p_address" to "المعادي", "p_client_name" to "عميل $name",
        "p_client_phone" to "01012345678", "p_client_can_view" to false, "p_start" to null, "p_expected_end" to null,
        "p_contract" to "percent", "p_percent" to 10.0, "p_fee" to null, "p_low_balance_alert" to null,
        "p_items" to items.toList(), "p_manager" to engineer.id, "p_members" to listOf(engineer.id, supervisor.id),
        "p_client_email" to "")

    /**
     * Maps item name to id; if two items share a name, the later row wins.
     */
    fun items(project: String): Map<String, String> = Backend.rows(owner.token, "project_items?project_id=eq.$project&select=id,name")
        .associate { it.jsonObject["name"]!!.jsonPrimitive.content to it.jsonObject["id"]!!.jsonPrimitive.content }

    /** Custody given by the owner and confirmed by [to]. */
    fun custody(to: Person, amount: Double) {
        // The owner gives the grant, then the recipient confirms it, so the amount counts as
        // received rather than awaiting confirmation.
        val grant = Backend.obj(Backend.rpc(owner.token, "give_custody", "p_office" to office, "p_member" to to.id,
            "p_amount" to amount, "p_method" to "cash", "p_purpose" to null))["id"]!!.jsonPrimitive.content
        Backend.rpc(to.token, "confirm_custody", "p_grant" to grant, "p_received" to true, "p_note" to null)
    }

    /** An expense submitted by [by]; returns its id. */
    fun expense(by: Person, project: String, item: String?, kind: String, description: String, amount: Double): String =
        Backend.obj(Backend.rpc(by.token, "submit_expense", "p_office" to office, "p_project" to project, "p_item" to item,
            "p_kind" to kind, "p_description" to description, "p_amount" to amount, "p_worker" to null, "p_vendor" to null,
            "p_spent_on" to "2026-12-01", "p_receipt_path" to null, "p_note" to null, "p_overage_mode" to null,
            "p_draft" to false))["id"]!!.jsonPrimitive.content
}

/**
 * Signs the app's own Supabase client in as [email] (null: signed out) and starts MainActivity.
 * AppSession outlives each test here (one process), so its state is loaded for this sign-in first:
 * else the activity opens on the last test's office until the reload swaps it.
 */
fun launch(email: String?): ActivityScenario<MainActivity> {
    // Runs the androidx startup initializers through InitializationProvider under the app's
    // authority, as a real app start would, before the client is used.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.seltatra.app.androidx-startup")
    runBlocking {
        // Drops any session left by an earlier test, so a null email really starts signed out.
        Supa.auth.clearSession()
        if (email != null) {
            // The same code flow as Backend.token, but through the app's own client, so the app
            // holds the session itself.
            Supa.auth.signInWith(OTP) { this.email = email }
            Supa.auth.verifyEmailOtp(OtpType.Email.EMAIL, email, Backend.code(email))
        }
        AppSession.load()
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * The Robolectric application context, used for system services and the cache directory.
 */
val context: Context get() = ApplicationProvider.getApplicationContext()

/** Waits, letting the main looper run (the app's Dispatchers.Main work), until [done] holds. */
fun ComposeTestRule.until(timeout: Long = 60_000, done: () -> Boolean) {
    // Each pass lets Compose settle, then checks done. Once the deadline passes without success it
    // throws, and otherwise it sleeps 50 ms so work posted to the main looper can run.
    val end = System.currentTimeMillis() + timeout
    while (true) {
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeout ms" }
        Thread.sleep(50)
    }
}

fun ComposeTestRule.waitFor(text: String, timeout: Long = 60_000): SemanticsNodeInteraction {
    // Matches by substring, so a label such as an amount followed by its currency matches inside
    // longer text. The first match is returned.
    until(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(text, substring = true).onFirst()
}

/**
 * Scrolling is attempted and its failure ignored, since a node outside a scrollable container
 * can't be scrolled but can still be clicked.
 */
fun ComposeTestRule.tap(text: String) { waitFor(text).also { runCatching { it.performScrollTo() } }.performClick() }

/** Types into the field whose placeholder contains [label], or else the first field below the label [label]. */
fun ComposeTestRule.type(label: String, value: String) {
    // Waiting for the label first makes sure the screen that holds the field has been composed.
    waitFor(label)
    // Matches editable nodes whose text includes the label, which covers a field showing that text
    // as its placeholder.
    val by = onAllNodes(hasSetTextAction() and hasText(label, substring = true))
    if (by.fetchSemanticsNodes().isEmpty()) return typeUnder(label, value)
    by.onFirst().also { runCatching { it.performScrollTo() } }.performTextReplacement(value)
}

/**
 * Puts the device on line (with internet) or off it, as the app's network callbacks hear it:
 * Robolectric's default network has no internet capability, so the app starts offline.
 * Calling it again re-announces the network to callbacks registered since (e.g. WorkManager's, which
 * the platform would tell at once but Robolectric doesn't).
 */
fun network(online: Boolean) {
    // The ! assertions assume Robolectric provides both a ConnectivityManager and an active
    // network.
    val cm = context.getSystemService(android.net.ConnectivityManager::class.java)!!
    val shadow = org.robolectric.Shadows.shadowOf(cm)
    val net = cm.activeNetwork!!
    // Starts out with no capabilities, so going offline leaves the network without internet.
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    // A default NetworkRequest's capabilities (not restricted, trusted, not VPN, …), plus internet and validated.
    if (online) (android.net.NetworkRequest.Builder().build().capabilities.toList() +
        android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET + android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        .forEach { org.robolectric.Shadows.shadowOf(caps).addCapability(it) }
    // Stores the capabilities for later queries, then tells each registered callback directly,
    // because only callbacks hear the change as it happens.
    shadow.setNetworkCapabilities(net, caps)
    shadow.networkCallbacks.forEach { cb ->
        if (online) { cb.onAvailable(net); cb.onCapabilitiesChanged(net, caps); cb.onBlockedStatusChanged(net, false) } else cb.onLost(net)
    }
}

/** Uploads [bytes] into the receipts bucket as [p] of [seed]'s office would (office/user/…); returns the path. */
fun uploadReceipt(seed: Seed, p: Person, bytes: ByteArray, type: String = "image/jpeg"): String {
    // Looks up the auth user behind the membership; [0] throws if the person can't see their own
    // membership row.
    val user = Backend.rows(p.token, "memberships?id=eq.${p.id}&select=user_id")[0].jsonObject["user_id"]!!.jsonPrimitive.content
    // Builds office/user/random-name plus an extension: a type ending in "pdf" gets .pdf and
    // anything else gets .jpg, so "application/pdf" becomes .pdf and "image/png" becomes .jpg.
    val path = "${seed.office}/$user/${UUID.randomUUID()}.${if (type.endsWith("pdf")) "pdf" else "jpg"}"
    Backend.call("POST", "/storage/v1/object/receipts/$path", token = p.token, bytes = bytes, type = type)
    return path
}

/** The one row [query] returns to [token], its columns as strings. */
fun row(token: String, query: String): Map<String, String> =
    Backend.rows(token, query).single().jsonObject.mapValues { it.value.jsonPrimitive.content }

/** Taps the last node whose text is exactly [text]: a sheet's or dialog's lies over the page's. */
fun ComposeTestRule.tapExact(text: String) {
    val key = androidx.compose.ui.semantics.SemanticsProperties.Text
    // Matches only when some text entry equals text exactly, unlike waitFor, which matches
    // substrings.
    val m = androidx.compose.ui.test.SemanticsMatcher("text = $text") { key in it.config && it.config[key].any { t -> t.text == text } }
    until { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    // Picks the last match, which is the one drawn on top when a sheet repeats a page's label.
    onAllNodes(m).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
}

/** Types into the first field below the label [label] by unclipped positions (the label or field may lie outside a scrolled page). */
fun ComposeTestRule.typeUnder(label: String, value: String) {
    // y is the label's bottom edge in root coordinates. These positions ignore clipping, so
    // off-screen nodes are still found.
    val y = waitFor(label).fetchSemanticsNode().let { it.positionInRoot.y + it.size.height }
    val fields = onAllNodes(hasSetTextAction())
    // Of the fields whose top is at or below the label's bottom, takes the closest one; minBy
    // throws if there is none.
    fields[fields.fetchSemanticsNodes().withIndex().filter { it.value.positionInRoot.y >= y }.minBy { it.value.positionInRoot.y }.index]
        .also { runCatching { it.performScrollTo() } }.performTextReplacement(value)
}
