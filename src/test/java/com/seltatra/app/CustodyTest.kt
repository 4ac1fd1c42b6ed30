/*
 * Tests custody, the cash an office hands to members, end to end. RPCs set up grants, returns and
 * expenses; then an owner's, accountant's or engineer's app is launched and its screens tapped,
 * and backend rows are read back to confirm what the UI did. Every test builds its own Seed, so
 * offices never share state between tests. Some tests make only RPC calls and check how the
 * backend chooses a status and which error keys it raises; those rely on fails finding the key in
 * the message Backend.call throws.
 */
package com.seltatra.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.seltatra.app.ui.money
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustodyTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Gives without confirming, so the returned grant's status shows which branch the backend
     * took; purpose defaults to null.
     */
    private fun give(s: Seed, by: Person, to: Person, amount: Double, purpose: String? = null) = Backend.obj(Backend.rpc(by.token,
        "give_custody", "p_office" to s.office, "p_member" to to.id, "p_amount" to amount, "p_method" to "cash", "p_purpose" to purpose))

    private fun id(g: kotlinx.serialization.json.JsonObject) = g["id"]!!.jsonPrimitive.content

    /**
     * Reads one column of a grant, by default its status; [0] throws if the owner can see no such
     * grant.
     */
    private fun grant(s: Seed, id: String, col: String = "status") =
        Backend.rows(s.owner.token, "custody_grants?id=eq.$id&select=*")[0].jsonObject[col]!!.jsonPrimitive.content

    /**
     * The member's custody figures as the backend computes them; the tests read received,
     * remaining and the other totals from this row.
     */
    private fun pos(s: Seed, p: Person) = Backend.rows(s.owner.token, "member_custody?membership_id=eq.${p.id}")[0].jsonObject

    private fun ret(s: Seed, p: Person, amount: Double) = Backend.rpc(s.owner.token, "record_custody_return",
        "p_office" to s.office, "p_member" to p.id, "p_amount" to amount, "p_method" to "cash", "p_note" to null)

    /**
     * Passes only when block throws with key in its message. A block that succeeds leaves m null,
     * and the assertion fails.
     */
    private fun fails(key: String, block: () -> Any?) {
        val m = runCatching { block() }.exceptionOrNull()?.message
        assertTrue("expected $key, got $m", m?.contains(key) == true)
    }

    // Clicks through the node's action: the floating bottom bar may cover a node scrolled just into view.
    private fun click(t: String, exact: Boolean = true, last: Boolean = false) {
        // Exact text by default; exact = false matches a substring, as for an expense card whose
        // text is longer than its description.
        val m = hasText(t, substring = !exact) and hasClickAction()
        compose.until { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // last picks a dialog's button over the page button that shares its label.
        compose.onAllNodes(m).let { if (last) it.onLast() else it.onFirst() }
            .also { runCatching { it.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * The node's top edge; a smaller value means the node sits higher on the screen, which the
     * ordering checks compare.
     */
    private fun top(t: String) = compose.waitFor(t).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun overviewShowsPeopleGrantsReturnsAndCancels() {
        val s = Seed()
        // The engineer ends up with 1,000 confirmed, and the return of 200 below leaves 800.
        s.custody(s.engineer, 1000.0)
        // The supervisor's grant stays unconfirmed, so it is the one the cancel button acts on.
        val open = id(give(s, s.owner, s.supervisor, 300.0, "موقع التجمع"))
        ret(s, s.engineer, 200.0)
        launch(s.owner.email)
        click("العُهد")
        compose.waitFor("الأشخاص"); compose.waitFor("سعيد المشرف")
        // The expected amount comes from the backend's own figure, formatted with the app's money,
        // so the check follows the backend's arithmetic.
        compose.waitFor("${money(pos(s, s.engineer)["remaining"]!!.jsonPrimitive.double)} ج.م")
        compose.waitFor("موقع التجمع"); compose.waitFor("رد عهدة من كريم المهندس")
        click("إلغاء العهدة")
        compose.waitFor("إلغاء العهدة؟")
        click("إلغاء العهدة", last = true)
        compose.waitFor("أُلغيت العهدة.")
        assertEquals("cancelled", grant(s, open))
        // Waits until no node with this label remains, neither the card's button nor the dialog's.
        compose.until { compose.onAllNodesWithText("إلغاء العهدة").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun personStatementNewestFirstAndRecordsAReturn() {
        val s = Seed()
        val p = s.project("فيلا الشروق", "خرسانة")
        s.custody(s.engineer, 1000.0)
        // 150 spent out of 1,000 of custody, so the statement below shows 850 remaining.
        s.expense(s.engineer, p, null, "materials", "أسمنت بورتلاند", 150.0)
        launch(s.owner.email)
        click("العُهد")
        compose.tap("كريم المهندس")
        compose.waitFor("المتبقي معه من العهدة"); compose.waitFor("850 ج.م")
        // Checks that the grant's line is drawn above the expense's line.
        assertTrue(top("عهدة من منى المالكة") < top("أسمنت بورتلاند"))
        compose.tap("تسجيل رد")
        compose.waitFor("رد عهدة من كريم المهندس")
        // Zero must be refused with the amount message before anything is sent.
        compose.type("المبلغ المردود (ج.م)", "0")
        compose.tap("تسجيل الرد")
        compose.waitFor("اكتب مبلغًا صحيحًا أكبر من صفر.")
        compose.type("المبلغ المردود (ج.م)", "200")
        compose.type("ملاحظة (اختياري)", "باقي الأسبوع")
        compose.tap("تسجيل الرد")
        compose.waitFor("سُجّل رد العهدة.")
        val r = Backend.rows(s.owner.token, "custody_returns?membership_id=eq.${s.engineer.id}&select=amount,note")
        assertEquals(200.0, r.single().jsonObject["amount"]!!.jsonPrimitive.double, 0.0)
        // 1,000 received minus 150 spent minus 200 returned leaves 650.
        assertEquals(650.0, pos(s, s.engineer)["remaining"]!!.jsonPrimitive.double, 0.0)
        compose.waitFor("650 ج.م")
        // The new return's note must sit above the earlier grant.
        assertTrue(top("باقي الأسبوع") < top("عهدة من منى المالكة"))
    }

    @Test
    fun giveCustodyBelowAndAboveTheLimit() {
        val s = Seed()
        // Custody limit of 5,000: a grant of 3,000 from the accountant waits only for the
        // recipient, while 8,000 needs the owner's approval.
        s.limits(500.0, 15000.0, 5000.0)
        launch(s.accountant.email)
        click("العُهد")
        compose.tap("صرف عهدة")
        compose.tap("كريم المهندس")
        compose.type("المبلغ (ج.م)", "0")
        compose.tap("صرف العهدة")
        compose.waitFor("اكتب مبلغًا صحيحًا أكبر من صفر.")
        compose.type("المبلغ (ج.م)", "3000")
        compose.tap("صرف العهدة")
        compose.waitFor("صُرفت العهدة. يصل المستلم إشعار")
        val toEng = Backend.rows(s.owner.token, "custody_grants?membership_id=eq.${s.engineer.id}&select=amount,status").single().jsonObject
        assertEquals("awaiting_confirm", toEng["status"]!!.jsonPrimitive.content)
        // Above the limit, from the supervisor's statement (recipient preselected by the route).
        compose.tap("سعيد المشرف")
        compose.waitFor("المتبقي معه من العهدة")
        compose.tap("صرف عهدة")
        compose.type("المبلغ (ج.م)", "8000")
        compose.tap("صرف العهدة")
        compose.waitFor("فأُرسلت إلى صاحب المكتب للموافقة")
        val toSup = Backend.rows(s.owner.token, "custody_grants?membership_id=eq.${s.supervisor.id}&select=amount,status").single().jsonObject
        assertEquals("awaiting_approval", toSup["status"]!!.jsonPrimitive.content)
        assertEquals(8000.0, toSup["amount"]!!.jsonPrimitive.double, 0.0)
    }

    @Test
    fun myCustodyConfirmDisputeAndRejectedExpense() {
        val s = Seed()
        val p = s.project("برج النيل", "تشطيب")
        s.custody(s.engineer, 2000.0)
        val first = id(give(s, s.owner, s.engineer, 700.0, "دفعة أولى"))
        val second = id(give(s, s.owner, s.engineer, 400.0, "دفعة ثانية"))
        val e = s.expense(s.engineer, p, null, "materials", "رمل مغسول", 120.0)
        Backend.rpc(s.accountant.token, "review_expense", "p_expense" to e, "p_action" to "reject", "p_reason" to "بلا فاتورة")
        launch(s.engineer.email)
        click("كشف العهدة")
        compose.waitFor("الحركات"); compose.waitFor("المتبقي معك من العهدة")
        compose.waitFor("دفعة ثانية") // newest grant's card comes first
        // Clicks the first confirm button, which the order checked above puts on the newer grant.
        click("تأكيد الاستلام")
        compose.waitFor("أُكّد استلام العهدة.")
        compose.until { grant(s, second) == "confirmed" }
        // Only the older grant's button remains, so the dispute below applies to that one.
        compose.until { compose.onAllNodes(hasText("تأكيد الاستلام") and hasClickAction()).fetchSemanticsNodes().size == 1 }
        click("لم أستلمها")
        compose.waitFor("لم أستلم هذه العهدة")
        compose.onAllNodes(hasText("إرسال") and hasClickAction()).onLast().assertIsNotEnabled() // no note, no dispute
        compose.type("ماذا حدث؟", "لم يصلني المبلغ")
        click("إرسال", last = true)
        compose.waitFor("أُرسلت ملاحظتك.")
        assertEquals("disputed", grant(s, first))
        assertEquals("لم يصلني المبلغ", grant(s, first, "response_note"))
        // Opening the rejected expense leads to its edit screen.
        click("رمل مغسول", exact = false)
        compose.waitFor("تعديل المصروف")
    }

    @Test
    fun giveCustodyLimitBranchAndErrors() {
        val s = Seed()
        // With a custody limit of 1,000, the accountant's 1,000 is allowed and 1,000.5 goes to
        // approval, so the limit itself is inclusive. The owner's 9,000 is not held back.
        s.limits(500.0, 15000.0, 1000.0)
        assertEquals("awaiting_confirm", give(s, s.accountant, s.engineer, 1000.0)["status"]!!.jsonPrimitive.content)
        assertEquals("awaiting_approval", give(s, s.accountant, s.engineer, 1000.5)["status"]!!.jsonPrimitive.content)
        assertEquals("awaiting_confirm", give(s, s.owner, s.engineer, 9000.0)["status"]!!.jsonPrimitive.content)
        fails("invalid_amount") { give(s, s.owner, s.engineer, 0.0) }
        fails("cannot_give_self") { give(s, s.accountant, s.accountant, 100.0) }
        fails("not_allowed") { give(s, s.engineer, s.supervisor, 100.0) }
        // A deactivated member can't receive custody.
        Backend.rpc(s.owner.token, "set_member_active", "p_membership" to s.supervisor.id, "p_active" to false)
        fails("recipient_not_active") { give(s, s.owner, s.supervisor, 100.0) }
    }

    @Test
    fun confirmDisputeCancelTransitions() {
        val s = Seed()
        // Both grants start out awaiting confirmation from the engineer.
        val a = id(give(s, s.owner, s.engineer, 100.0))
        val b = id(give(s, s.owner, s.engineer, 200.0))
        fun answer(g: String, yes: Boolean, note: String?) =
            Backend.rpc(s.engineer.token, "confirm_custody", "p_grant" to g, "p_received" to yes, "p_note" to note)
        // Only the recipient may answer a grant.
        fails("not_allowed") { Backend.rpc(s.supervisor.token, "confirm_custody", "p_grant" to a, "p_received" to true, "p_note" to null) }
        answer(a, true, null)
        assertEquals("confirmed", grant(s, a))
        // Once a grant is confirmed, it can be neither disputed nor cancelled.
        fails("wrong_status") { answer(a, false, "ليس بعد") }
        fails("wrong_status") { Backend.rpc(s.owner.token, "cancel_custody", "p_grant" to a) }
        // A note of blanks only counts as missing.
        fails("note_required") { answer(b, false, "  ") }
        answer(b, false, "لم يصل")
        assertEquals("disputed", grant(s, b))
        // A disputed grant can still be cancelled, here by the accountant, but only once.
        Backend.rpc(s.accountant.token, "cancel_custody", "p_grant" to b)
        assertEquals("cancelled", grant(s, b))
        fails("wrong_status") { Backend.rpc(s.owner.token, "cancel_custody", "p_grant" to b) }
    }

    @Test
    fun memberCustodyFigures() {
        val s = Seed()
        val p = s.project("مول العبور", "كهرباء")
        s.custody(s.engineer, 1000.0)
        give(s, s.owner, s.engineer, 300.0)
        // The limit is set after the owner's 300, so only the accountant's 8,000 goes to approval.
        s.limits(500.0, 15000.0, 5000.0)
        give(s, s.accountant, s.engineer, 8000.0)
        ret(s, s.engineer, 200.0)
        s.expense(s.engineer, p, null, "materials", "كابلات", 150.0)
        val ok = s.expense(s.engineer, p, null, "materials", "مفاتيح", 100.0)
        val no = s.expense(s.engineer, p, null, "materials", "لمبات", 50.0)
        Backend.rpc(s.accountant.token, "review_expense", "p_expense" to ok, "p_action" to "accept")
        Backend.rpc(s.accountant.token, "review_expense", "p_expense" to no, "p_action" to "reject", "p_reason" to "مكرر")
        val m = pos(s, s.engineer)
        fun f(k: String) = m[k]!!.jsonPrimitive.double
        // Received 1,000 minus returned 200 minus approved 100 gives liability 700; subtracting
        // pending 150 as well gives remaining 550. The rejected 50 and unconfirmed or unapproved
        // grants change neither.
        assertEquals(listOf(1000.0, 300.0, 8000.0, 200.0, 100.0, 150.0, 50.0, 700.0, 550.0),
            listOf("received", "unconfirmed", "awaiting_approval", "returned", "approved", "pending", "rejected", "liability", "remaining").map { f(it) })
    }
}
