/*
 * Robolectric tests that drive MainActivity through the welcome screen, sign-in with a mailed
 * code, office sign-up, joining by code, pending invitations, the legal documents and the app
 * lock. They also call backend RPCs directly to check the join, sign-in and invitation rules, and
 * test the pure join-code and e-mail helpers. Small helpers wrap the empty compose rule so each
 * step reads as tap, see or type, and every launched scenario is recorded so @After closes it.
 * Seed supplies an office with an owner, members, a project and a join code. Backend supplies
 * tokens, mailed codes and rows for the assertions. Tests run in name order.
 */
package com.seltatra.app

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.Lifecycle.State
import androidx.test.core.app.ActivityScenario
import com.seltatra.app.data.*
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.normalizeEmail
import java.time.Duration
import kotlinx.serialization.json.*
import org.junit.After
import org.junit.FixMethodOrder
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

private const val SEND = "أرسل رمز التأكيد"

// appLock first: ProcessLifecycleOwner hears only the JVM's first Application.
@RunWith(RobolectricTestRunner::class) @FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AuthTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so every read sees the current session state rather than a value captured at
     * construction.
     */
    private val st get() = AppSession.state.value
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()
    /**
     * Records each scenario so close() can shut all of them after the test, including ones started
     * mid-test.
     */
    private fun start(e: String?) = launch(e).also { opened += it }
    @After fun close() = opened.forEach { it.close() }

    private fun tap(t: String) = compose.tap(t)
    private fun see(t: String) { compose.waitFor(t) }
    private fun type(l: String, v: String) = compose.type(l, v)
    /**
     * Writes the code into the first node that accepts text, which is the code field on the
     * code-entry screen.
     */
    private fun code(c: String) = compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(c)
    /**
     * Waits until the session reports the given role in the given office. This is how tests
     * confirm that a sign-in or join landed.
     */
    private fun at(office: String, role: Role) = compose.until { st.me?.role == role && st.office?.id == office }
    /**
     * Passes only when the block throws, its message contains the key in double quotes, and
     * errorText maps it to something other than what a bare Exception gives. In other words, the
     * error must have a specific message, not the fallback.
     */
    private fun rejects(key: String, block: () -> Unit) {
        val e = runCatching(block).exceptionOrNull()!!
        assertTrue(e.message, e.message!!.contains("\"$key\""))
        assertNotEquals(Exception().errorText(), e.errorText())
    }
    /**
     * Invites through the invite_member RPC as the given token, with a fixed guest name and no
     * phone. It returns the RPC result, which the rules test uses as the membership id.
     */
    private fun invite(by: String, office: String, email: String, role: String, vararg projects: String) = Backend.rpc(by, "invite_member",
        "p_office" to office, "p_full_name" to "ضيف", "p_email" to email, "p_role" to role, "p_projects" to projects.toList(), "p_phone" to null)

    @Test
    fun welcomeShowsTheThreeWays() {
        start(null)
        see("أهلًا بك في معمار")
        see("تسجيل الدخول"); see("انضم لمكتب بكود"); see("سجِّل مكتبك مجانًا")
    }

    @Test
    fun signInWithTheMailedCode() {
        val seed = Seed()
        val email = seed.accountant.email
        start(null)
        tap("تسجيل الدخول")
        type("name@gmail.com", Backend.email("x"))
        tap(SEND)
        see("غير مسجَّل")
        type("الإيميل", email)
        tap(SEND)
        see("أدخل الرمز")
        // Shifts every digit of the real code by one, wrapping 9 to 0. For example, 4079 becomes
        // 5180, so the entered code is certain to be wrong in every position.
        code(Backend.code(email).map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        see("الرمز غير صحيح أو انتهت صلاحيته")
        // Moves the compose clock past a minute before the resend tap, so a waiting period of up
        // to a minute has passed.
        compose.mainClock.advanceTimeBy(61_000)
        tap("أرسل رمزًا جديدًا")
        see("أرسلنا رمزًا جديدًا.")
        code(Backend.code(email))
        at(seed.office, Role.Accountant)
    }

    @Test
    fun signUpANewOffice() {
        val email = Backend.email("owner")
        start(null)
        tap("سجِّل مكتبك مجانًا")
        type("مكتب النور", "مكتب الأمل")
        type("كريم يوسف", "هدى")
        tap(SEND)
        see("الإيميل غير صحيح")
        // Padding and upper case are given on purpose; the later lookup by the plain e-mail shows
        // the form stored it normalized.
        type("name@gmail.com", " ${email.uppercase()} ")
        tap(SEND)
        see("وافق على شروط الاستخدام")
        // Clicks the first clickable node that carries no text and is not the back button, which
        // ticks the terms acceptance that the previous error asked for.
        compose.onAllNodes(hasClickAction() and !hasText("", true) and !hasContentDescription("رجوع")).onFirst().performClick()
        tap("الجيزة")
        tap(SEND)
        see("أدخل الرمز")
        code(Backend.code(email))
        see("أهلًا هدى")
        assertEquals(Role.Owner, st.me!!.role)
        assertEquals(mapOf("name" to "مكتب الأمل", "governorate" to "الجيزة"),
            row(Backend.token(email), "offices?id=eq.${st.office!!.id}&select=name,governorate"))
    }

    @Test
    fun joinWithTheOfficeCode() {
        val seed = Seed()
        val email = Backend.email("joiner")
        start(null)
        tap("انضم لمكتب بكود")
        type("K7PM-Q2XD", "ZZZZ-ZZZ1")
        tap("متابعة")
        see("الكود غير صحيح")
        // Types the code in lower case in space-separated groups of four, for example ABCDEFGH as
        // "abcd efgh", to show the field accepts it.
        type("كود المكتب", seed.code.lowercase().chunked(4).joinToString(" "))
        tap("متابعة")
        see("صاحب المكتب: منى")
        tap(SEND)
        see("اكتب اسمك.")
        type("أحمد سامي", "ليلى")
        tap(SEND)
        see("اختر دورك في المكتب.")
        tap("يسجّل مصروفات الموقع")
        type("name@gmail.com", email)
        tap(SEND)
        see("أدخل الرمز")
        code(Backend.code(email))
        at(seed.office, Role.Supervisor)
        see("أهلًا ليلى")
        assertEquals("active", row(seed.owner.token, "memberships?email=eq.$email&select=status")["status"])
    }

    @Test
    fun joinWhenSignedInWithoutAnOffice() {
        val seed = Seed()
        // Launches already signed in as an account that has no office, so the join flow below
        // needs no e-mail or code steps.
        start(Person(Backend.email("later"), "").email)
        tap("انضم لمكتب بكود")
        type("K7PM-Q2XD", seed.code)
        tap("متابعة")
        see("صاحب المكتب: منى")
        type("أحمد سامي", "رامي")
        tap("يسجّل مصروفات مشاريعه")
        tap("انضم للمكتب")
        at(seed.office, Role.Engineer)
    }

    @Test
    fun legalDocumentsFromTheAssets() {
        // Zip stops at the shorter list, so only as many documents as there are chip labels are
        // checked, each by its title and its last section's heading.
        val docs = Json.parseToJsonElement(context.assets.open("legal.json").reader().readText()).jsonArray
        start(null)
        tap("سجِّل مكتبك مجانًا")
        tap("شروط الاستخدام")
        for ((doc, chip) in docs.map { it.jsonObject }.zip(listOf("الشروط", "الخصوصية", "الإلغاء والاسترجاع"))) {
            compose.onAllNodes(hasText(chip) and hasClickAction()).onFirst().performClick()
            see(doc["title"]!!.jsonPrimitive.content)
            see(doc["sections"]!!.jsonArray.last().jsonObject["heading"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun pendingInvitations() {
        val seed = Seed()
        val other = Person(Backend.email("owner2"), "سامي")
        val office2 = Backend.rpc(other.token, "create_office", "p_name" to "مكتب آخر", "p_owner_name" to other.name)
        val email = Backend.email("guest")
        // Two invitations for one e-mail from two different offices: one engineer invitation
        // linked to a seeded project, and one accountant invitation with no projects.
        invite(seed.owner.token, seed.office, email, "engineer", seed.project("فيلا التجمع"))
        invite(other.token, office2, email, "accountant")
        start(email)
        see("دعاك للانضمام إلى مكتب الاختبار")
        see("فيلا التجمع")
        tap("دعوة أخرى (1 من 2)")
        see("دعاك للانضمام إلى مكتب آخر")
        // Declining the second invitation returns to the first. The final assertion shows the
        // declined membership row is gone.
        tap("لست أنا · رفض الدعوة")
        see("منى المالكة دعاك")
        tap("قبول الدعوة والمتابعة")
        at(seed.office, Role.Engineer)
        assertTrue(Backend.rows(other.token, "memberships?office_id=eq.$office2&email=eq.$email").isEmpty())
    }

    @Test
    fun signedInWithoutAnOffice() {
        val email = Person(Backend.email("alone"), "").email
        start(email)
        see("أنشئ مكتبك")
        tap("تسجيل الخروج")
        see("أهلًا بك")
        close()
        start(email)
        tap("إنشاء المكتب")
        see("اكتب اسم المكتب.")
        type("مكتب النور", "مكتب البحر")
        type("اسمك", "عمر")
        tap("الإسكندرية")
        tap("إنشاء المكتب")
        see("أهلًا عمر")
        assertEquals("الإسكندرية", row(Backend.token(email), "offices?id=eq.${st.office!!.id}&select=governorate")["governorate"])
    }

    @Test
    fun appLock() {
        val seed = Seed()
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val prompt = {
            compose.until { compose.mainClock.advanceTimeBy(300); ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }
        val app = start(seed.engineer.email)
        compose.until { compose.mainClock.advanceTimeBy(300); AppLock.offered }
        tap("تفعيل")
        prompt()
        see("سيُطلب منك")
        val looper = shadowOf(Looper.getMainLooper())
        // Backgrounds the app for 30 and then 61 seconds. Only the longer pause locks, so the
        // check expects false after 30 and true after 61.
        for (seconds in listOf(30L, 61L)) {
            app.moveToState(State.CREATED)
            looper.idleFor(Duration.ofSeconds(seconds))
            app.moveToState(State.RESUMED)
            looper.idle()
            assertEquals(seconds > 60, AppLock.locked.value)
        }
        see("معمار مقفول")
        prompt()
        compose.until { !AppLock.locked.value }
        app.close()
        AppLock.init() // cold start
        start(seed.engineer.email)
        // After the cold start the signed-in header shows directly.
        see("كريم المهندس · مكتب الاختبار")
        tap("تسجيل الخروج")
        compose.onAllNodes(hasText("تسجيل الخروج") and hasClickAction()).onLast().performClick()
        // Signing out must clear the session, the lock and the lock setting together.
        compose.until { !st.signedIn && !AppLock.locked.value && !AppLock.enabled }
    }

    @Test
    fun joinCodeAndEmailNormalisation() {
        // Spaces and the hyphen are stripped and letters uppercased. Arabic-Indic digits come out
        // as ASCII digits, as the second assertion shows.
        assertEquals("K7PMQ2XD", cleanJoinCode(" k7pm-q2xd "))
        assertEquals("1234ABCD", cleanJoinCode("١٢٣٤ abcd"))
        // The typed form keeps eight characters with a hyphen after four, so the trailing 1 is
        // dropped. The display form hyphenates only when there are more than four characters, as
        // "AB1" shows.
        assertEquals("ABCD-EFGH", typedJoinCode("ab cd-efgh1"))
        assertEquals(listOf("ABCD-1234", "ABCD-1234", "AB1"), listOf("abcd1234", "ABCD-1234", "ab1").map(::showJoinCode))
        assertEquals("ali@mail.com", normalizeEmail(" Ali@Mail.COM "))
        // Each of these is rejected with null: no dot in the domain, a space, two @ signs, or an
        // empty string.
        listOf("ali@mail", "a b@c.de", "a@b@c.de", "").forEach { assertNull(it, normalizeEmail(it)) }
    }

    @Test
    fun joinSignInAndInvitationRules() {
        val seed = Seed()
        val (own, code) = seed.owner.token to seed.code
        val p = Person(Backend.email("rules"), "")
        val join = { c: String, name: String, role: String ->
            Backend.rpc(p.token, "join_with_code", "p_code" to c, "p_full_name" to name, "p_role" to role) }
        rejects("code_not_found") { join("ZZZZZZZZ", "Ali", "engineer") }
        rejects("name_required") { join(code, " ", "engineer") }
        rejects("invalid_role") { join(code, "Ali", "owner") }
        // The hyphenated lower-case display form is accepted as the code.
        assertEquals(seed.office, join(showJoinCode(code).lowercase(), "Ali", "engineer"))
        // A second join by the same person returns the office but keeps the first role, as the
        // next assertion reads engineer.
        assertEquals(seed.office, join(code, "Ali", "accountant"))
        val m = row(own, "memberships?email=eq.${p.email}&select=id,role")
        assertEquals("engineer", m["role"])
        Backend.rpc(own, "set_member_active", "p_membership" to m["id"], "p_active" to false)
        rejects("membership_disabled") { join(code, "Ali", "engineer") }
        // an invite: its e-mail may sign in, and joining by code takes it up with its own role
        val invitee = Backend.email("asked")
        val id = invite(own, seed.office, invitee, "accountant")
        // can_sign_in accepts the invited e-mail even when padded and uppercased, and returns the
        // text "true".
        assertEquals("true", Backend.rpc(own, "can_sign_in", "p_email" to " ${invitee.uppercase()}"))
        rejects("invite_not_found") { Backend.rpc(p.token, "accept_invite", "p_membership" to id) }
        val guest = Backend.token(invitee)
        // Joining by code while invited takes up the invitation with its own role, so the chosen
        // supervisor role is ignored. Afterwards declining fails because no pending invitation is
        // left.
        Backend.rpc(guest, "join_with_code", "p_code" to code, "p_full_name" to "هالة", "p_role" to "supervisor")
        assertEquals("accountant", row(own, "memberships?email=eq.$invitee&select=role")["role"])
        rejects("not_invited") { Backend.rpc(guest, "decline_invite", "p_membership" to id) }
    }
}
