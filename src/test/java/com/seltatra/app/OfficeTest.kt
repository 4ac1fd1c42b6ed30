/*
 * Tests for office management: the treasury page, the team and invites, settings and limits,
 * account switching, and account deletion. They are checked both through the UI and directly on
 * the backend's RPCs. Seed.call adds p_office to each RPC, and Seed.get reads one field of the
 * first matching row as the owner. fails passes only when the block throws with the quoted error
 * key in its message. Before each test, the lock offer is marked as made, so it does not cover the
 * screens being driven.
 */
package com.seltatra.app

import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.seltatra.app.Backend.rpc
import com.seltatra.app.data.AppLock
import com.seltatra.app.data.AppSession.state
import com.seltatra.app.data.Role
import com.seltatra.app.data.showJoinCode
import com.seltatra.app.ui.INVALID_EMAIL
import java.time.LocalDate
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfficeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Marking the offer as already made keeps the app-lock prompt from appearing over the screens
     * the tests tap.
     */
    @Before fun noLockOffer() { AppLock.offered = true }
    /**
     * Runs a test body with the compose rule as its receiver, so the helpers can be called without
     * a prefix.
     */
    private fun ui(block: ComposeTestRule.() -> Unit) = compose.block()

    private fun Seed.call(by: Person, fn: String, vararg a: Pair<String, Any?>) = rpc(by.token, fn, "p_office" to office, *a)
    /**
     * Returns null when no row matches. The invite test relies on this to see that a cancelled
     * membership is gone.
     */
    private fun Seed.get(query: String, f: String) = Backend.rows(owner.token, query).firstOrNull()?.jsonObject?.get(f)?.jsonPrimitive?.content
    /**
     * The !! fails the test if the office has no treasury row.
     */
    private fun Seed.money(vararg f: String) = f.map { get("office_treasury?office_id=eq.$office", it)!!.toDouble() }
    private fun Seed.invite(email: String, name: String = "مدعو", role: String = "supervisor", by: Person = owner) = call(by, "invite_member",
        "p_full_name" to name, "p_email" to email, "p_role" to role)

    /**
     * The key is matched with its quotes, so it must appear as a whole JSON string; for example
     * "invalid_role" does not match inside a longer key.
     */
    private fun fails(key: String, block: () -> Unit) = assertTrue(key, runCatching(block).exceptionOrNull()?.message?.contains("\"$key\"") == true)

    /**
     * Waits for at least one match, then taps the last one, so a duplicate further up, such as a
     * title, is skipped.
     */
    private fun ComposeTestRule.tapNode(m: SemanticsMatcher) {
        until { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(m).onLast().performClick()
    }

    // A list row by its click action: a snack bar may cover it (its timer doesn't run here).
    private fun ComposeTestRule.row(t: String) = waitFor(t).performSemanticsAction(OnClick)

    /**
     * The account entry is found by its click label rather than by its text.
     */
    private fun ComposeTestRule.account() = tapNode(SemanticsMatcher("حسابي") { it.config.getOrNull(OnClick)?.label == "حسابي" })
    private fun ComposeTestRule.back() = tapNode(hasContentDescription("رجوع"))

    @Test
    fun treasuryShowsWhatTheBackendComputed() = ui {
        // today is computed in the Africa/Cairo zone rather than the device's default zone.
        val s = Seed(); val p = s.project("فيلا"); val today = LocalDate.now(java.time.ZoneId.of("Africa/Cairo"))
        s.call(s.owner, "set_opening_balance", "p_amount" to 2000.0)
        // The amount is 10000 − 9000·m: m=1 gives 1000 by check dated a month ago, and m=0 gives
        // 10000 by bank today.
        for ((m, a) in listOf(1L to "check", 0L to "bank")) rpc(s.owner.token, "record_client_payment", "p_project" to p,
            "p_amount" to 10000.0 - 9000 * m, "p_method" to a, "p_paid_on" to today.minusMonths(m).toString())
        s.custody(s.engineer, 3000.0)
        s.call(s.owner, "record_custody_return", "p_member" to s.engineer.id, "p_amount" to 500.0, "p_method" to "cash")
        s.call(s.owner, "submit_expense", "p_project" to p, "p_item" to null, "p_kind" to "materials",
            "p_description" to "أسمنت للمخزن", "p_amount" to 1200.0, "p_spent_on" to today.toString())
        // Worked: balance = 2000 + 1000 + 10000 − 3000 + 500 − 1200 = 9300. This month's in =
        // 10000 + 500 = 10500, and out = 3000 + 1200 = 4200; the older check falls outside the
        // month.
        assertEquals(listOf(9300.0, 10500.0, 4200.0), s.money("balance", "month_in", "month_out"))
        launch(s.owner.email)
        tapExact("الخزينة")
        waitFor("9,300 ج.م"); waitFor("هذا الشهر: دخل 10,500 · خرج 4,200")
        val y = listOf("رد عهدة من كريم", "عهدة لـ كريم", "تحويل بنكي", "أسمنت للمخزن", "شيك").map { waitFor(it).fetchSemanticsNode().positionInRoot.y }
        // The rows must appear from top to bottom in exactly the listed order.
        assertEquals(y.sorted(), y)
    }

    @Test
    fun teamManagesMembersAndTheJoinCode() = ui {
        val s = Seed(); s.project("برج النخيل")
        val kept = s.invite(Backend.email("kept"), "سارة"); val gone = s.invite(Backend.email("gone"), "هدى")
        // m reads one field of a membership row as the owner, or null once the row is deleted.
        val m = { id: String, f: String -> s.get("memberships?id=eq.$id", f) }
        val code = { s.call(s.owner, "office_join_code") }
        launch(s.owner.email)
        account(); tap("الأعضاء والدعوات")
        waitFor(showJoinCode(s.code)); waitFor("عميل برج النخيل")
        row("كريم المهندس"); tapExact("مشرف")
        until { m(s.engineer.id, "role") == "supervisor" }
        row("سعيد المشرف"); tap("إيقاف الحساب"); tapExact("إيقاف")
        until { m(s.supervisor.id, "status") == "disabled" }
        waitFor("موقوف"); row("سعيد المشرف"); tap("إعادة التفعيل")
        until { m(s.supervisor.id, "status") == "active" }
        val expires = m(kept, "invite_expires_at")!!
        row("سارة"); tap("إعادة إرسال الدعوة")
        // Resending the invite must move its expiry later than the value read before.
        until { m(kept, "invite_expires_at")!! > expires }
        row("هدى"); tap("إلغاء الدعوة")
        until { m(gone, "id") == null }
        row("كود جديد"); tapExact("كود جديد")
        // The new code must differ from the seed's code. The old code is then checked to be
        // refused by join_with_code.
        until { code() != s.code }
        waitFor(showJoinCode(code()))
        fails("code_not_found") { rpc(s.accountant.token, "join_with_code", "p_code" to s.code, "p_full_name" to "أ", "p_role" to "engineer") }
    }

    @Test
    fun teamRulesAndErrors() { // the team RPCs' rules and error keys
        val s = Seed(); val inv = s.invite(Backend.email("inv"))
        val role = { by: Person, m: String, r: String -> rpc(by.token, "set_member_role", "p_membership" to m, "p_role" to r) }
        val off = { m: String -> rpc(s.owner.token, "set_member_active", "p_membership" to m, "p_active" to false) }
        fails("invalid_email") { s.invite("nader.example") }
        // The same address in upper case is still taken, so the check ignores letter case.
        fails("email_taken") { s.invite(s.engineer.email.uppercase()) }
        fails("invalid_role") { s.invite(Backend.email("x"), role = "owner") }
        fails("not_allowed") { s.invite(Backend.email("x"), by = s.accountant) }
        fails("cannot_change_owner") { role(s.owner, s.owner.id, "engineer") }
        fails("cannot_change_owner") { off(s.owner.id) }
        fails("invalid_role") { role(s.owner, s.engineer.id, "client") }
        fails("not_allowed") { role(s.accountant, s.engineer.id, "supervisor") }
        // A member who is invited but has not joined cannot be disabled.
        fails("not_joined") { off(inv) }
        for (fn in listOf("resend_invite", "cancel_invite")) {
            fails("not_invited") { rpc(s.owner.token, fn, "p_membership" to s.engineer.id) }
            fails("not_allowed") { rpc(s.accountant.token, fn, "p_membership" to inv) }
        }
        fails("not_allowed") { s.call(s.accountant, "regenerate_join_code") }
        fails("not_allowed") { s.call(s.engineer, "office_join_code") }
        off(s.engineer.id)
        // A disabled membership cannot rejoin the same office with the join code.
        fails("membership_disabled") { rpc(s.engineer.token, "join_with_code", "p_code" to s.code, "p_full_name" to "ك", "p_role" to "engineer") }
    }

    @Test
    fun invitedMemberSignsInAndLandsInTheOffice() = ui {
        val s = Seed(); val p = s.project("عمارة الزمالك"); val email = Backend.email("invitee")
        val owner = launch(s.owner.email)
        account(); tap("الأعضاء والدعوات"); tap("دعوة عضو جديد")
        type("أحمد سامي", "نادر الجديد"); type("name@example.com", "nader.example")
        tap("إرسال الدعوة"); waitFor(INVALID_EMAIL)
        // The first attempt fails on a malformed address. The upper-case address entered next is
        // still accepted.
        type("nader.example", email.uppercase()); tap("مشرف"); tap("عمارة الزمالك"); tap("إرسال الدعوة")
        waitFor("أعضاء المكتب")
        val id = s.get("memberships?email=eq.$email&status=eq.invited", "id")
        // The project ticked in the invite form becomes the invited member's project.
        assertEquals(p, s.get("project_members?membership_id=eq.$id", "project_id"))
        // The owner's session is closed first, so only the invitee's app is running.
        owner.close(); launch(email)
        waitFor("منى المالكة دعاك"); tap("قبول الدعوة والمتابعة")
        until { state.value.office?.id == s.office }
        assertEquals(Role.Supervisor, state.value.me?.role)
        waitFor("أهلًا نادر الجديد")
    }

    @Test
    fun settingsAreSavedAndApplied() = ui {
        val s = Seed(); val p = s.project("مول")
        launch(s.owner.email)
        account(); tap("البيانات وحدود الصرف")
        typeUnder("اسم المكتب", "مكتب النيل"); tapExact("الجيزة"); tap("حفظ البيانات")
        until { state.value.office?.name == "مكتب النيل" }
        assertEquals("الجيزة", state.value.office?.governorate)
        typeUnder("النثريات المقبولة", "100"); typeUnder("حد موافقة المحاسب", "2000"); typeUnder("حد العهدة", "5000")
        tap("حفظ الحدود")
        until { state.value.office?.custodyLimit == 5000.0 }
        typeUnder("المبلغ (ج.م)", "7,000"); tap("حفظ الرصيد")
        until { state.value.office?.openingBalance == 7000.0 }
        // 6000 is above the 5000 custody limit just saved, so the grant waits for approval.
        s.call(s.accountant, "give_custody", "p_member" to s.engineer.id, "p_amount" to 6000.0, "p_method" to "cash")
        assertEquals("awaiting_approval", s.get("custody_grants?office_id=eq.${s.office}", "status"))
        // 2500 is above the accountant's 2000 approval limit, so the expense is escalated.
        assertEquals("escalated", s.get("expenses?id=eq.${s.expense(s.accountant, p, null, "materials", "حديد", 2500.0)}", "status"))
        assertEquals(listOf(7000.0), s.money("balance")) // neither left the treasury
    }

    @Test
    fun accountSwitchesInvitesJoinsLocksAndSignsOut() = ui {
        val s = Seed(); val other = Seed()
        // The accountant also joins the other seed's office as an engineer; tapping "مهندس" then
        // switches to that office.
        rpc(s.accountant.token, "join_with_code", "p_code" to other.code, "p_full_name" to "أحمد", "p_role" to "engineer")
        // A third office invites the accountant's e-mail, which gives the pending invite row
        // opened below.
        Seed().invite(s.accountant.email)
        AppLock.enabled = true
        launch(s.accountant.email)
        account(); tapExact("مهندس")
        until { state.value.office?.id == other.office }
        account(); tap("لديك دعوة"); waitFor("دعاك للانضمام"); back()
        tap("الانضمام إلى مكتب آخر"); waitFor("انضم لمكتبك"); back()
        // The lock was switched on before launch, so tapping the fingerprint row turns it off.
        tap("الفتح بالبصمة"); until { !AppLock.enabled }
        tap("المحفوظ على الجوال"); waitFor("كل ما سجّلته وصل"); back()
        tap("شروط الاستخدام"); waitFor("الشروط"); back()
        tap("تسجيل الخروج"); tapExact("خروج")
        until { !state.value.signedIn }
    }

    @Test
    fun deletingTheAccountRemovesItsOffice() = ui {
        val s = Seed(); s.project("شاليه")
        launch(s.owner.email)
        account(); tap("حذف الحساب")
        waitFor("3 أعضاء · مشروع واحد")
        tap("حذف حسابي نهائيًا"); tapExact("حذف")
        until { !state.value.signedIn }
        // The owner's e-mail can no longer sign in, and its office row is gone for the other
        // members.
        assertEquals("false", rpc(s.engineer.token, "can_sign_in", "p_email" to s.owner.email))
        assertTrue(Backend.rows(s.engineer.token, "offices?id=eq.${s.office}").isEmpty())
    }

    @Test
    fun deletingAMemberKeepsTheirRecordsDetached() { // account_deletion_preview, delete_account
        val s = Seed(); s.custody(s.engineer, 200.0)
        // The preview lists no owned offices and one membership, so the two values joined give
        // "[]1".
        assertEquals("[]1", Backend.obj(rpc(s.engineer.token, "account_deletion_preview")).let { "${it["owned"]}${it["member_of"]}" })
        Backend.call("POST", "/functions/v1/delete-account", """{"confirm":"delete"}""", s.engineer.token)
        // The membership is kept but detached: user_id is cleared and its status is disabled.
        assertEquals(listOf("null", "disabled"), listOf("user_id", "status").map { s.get("memberships?id=eq.${s.engineer.id}", it) })
        // The custody the member received stays on record after the account is deleted.
        assertEquals("200.0", s.get("member_custody?membership_id=eq.${s.engineer.id}", "received"))
        assertEquals("false", rpc(s.owner.token, "can_sign_in", "p_email" to s.engineer.email))
    }

    @Test
    fun assistantSoonPageAndBack() = ui {
        launch(Seed().engineer.email)
        tapNode(hasContentDescription("المساعد"))
        waitFor("مساعد معمار"); waitFor("قريبًا")
        tapExact("رجوع")
        until { onAllNodesWithText("مساعد معمار").fetchSemanticsNodes().isEmpty() }
        waitFor("أهلًا كريم المهندس")
    }
}
