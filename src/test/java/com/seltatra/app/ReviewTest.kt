/*
 * Drives the expense and custody review screens end to end under Robolectric, signed in first as
 * the accountant and then as the office owner. It also calls the backend's RPCs directly to check
 * the rules the server enforces. Each test builds its own Seed, so the office, the people and the
 * limits start fresh; project sets the limits every test's expectations depend on. The private
 * helpers wrap the compose rule (press, tick, gone, badge) and read stored rows back with the
 * owner's token (get, exp, waiting), so each UI step is checked against what the backend holds as
 * well as what the screen shows.
 */
package com.seltatra.app

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    /**
     * An empty rule launches no activity itself, so the tests start the app with launch and can
     * start it again as another person within one test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Taps the clickable node whose text is exactly [text]. */
    private fun press(text: String) {
        // The wait is needed because the node may appear only after a backend round trip; when
        // several clickable nodes carry the same text, the first in tree order is the one tapped.
        compose.until { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    /** Ticks the check box of the row [title]. */
    private fun tick(title: String) {
        val row = compose.waitFor(title).fetchSemanticsNode().boundsInRoot
        // Every text contains the empty string, so the negated matcher keeps only clickable nodes
        // with no text at all, which here are the check boxes.
        val boxes = compose.onAllNodes(hasClickAction() and !hasText("", substring = true))
        // The box chosen is the first whose vertical centre falls within the title's top..bottom;
        // if none does, indexOfFirst gives -1 and the indexing below fails the test.
        val i = boxes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }
        boxes[i].performClick()
    }

    /**
     * This uses a substring match, so a partial label such as "المشرف · 2,500" counts as gone only
     * when no text containing it is left anywhere.
     */
    private fun gone(text: String) = compose.until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Reads one column of the row with that id using the owner's token; it throws if no row comes
     * back, and a SQL null reads as the text "null", because kotlinx's JsonNull has that content.
     */
    private fun Seed.get(table: String, id: String, col: String = "status") =
        Backend.rows(owner.token, "$table?id=eq.$id&select=$col")[0].jsonObject[col]!!.jsonPrimitive.content
    /**
     * Joins the columns with "|", so exp(b, "status", "reject_reason", "reject_note") gives one
     * string such as "rejected|reason|note"; with no columns given, it reads only status.
     */
    private fun Seed.exp(id: String, vararg cols: String = arrayOf("status")) = cols.joinToString("|") { get("expenses", id, it) }

    /** The review badge's count for [p], from the backend. */
    private fun Seed.waiting(p: Person): Int {
        // Identity, not equality, decides the owner case. Each query runs with p's own token, so
        // it counts what that person can see. In reviewQueue the owner sees the pending tea entry
        // plus the two grants awaiting approval (3), while the accountant sees only the tea (1).
        val isOwner = p === owner
        return Backend.rows(p.token, "expenses?office_id=eq.$office&status=in.(pending${if (isOwner) ",escalated" else ""})&select=id").size +
            if (isOwner) Backend.rows(p.token, "custody_grants?office_id=eq.$office&status=eq.awaiting_approval&select=id").size else 0
    }

    /**
     * Both texts must sit on one merged node, so this waits until the review entry shows exactly
     * n.
     */
    private fun badge(n: Int) = compose.until { compose.onAllNodes(hasText("المراجعة") and hasText("$n")).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Passes only if the block throws and its message contains key; a block that succeeds yields
     * null and fails with "got null".
     */
    private fun fails(key: String, block: () -> Unit) {
        val e = runCatching(block).exceptionOrNull()
        assertTrue("expected $key, got $e", e?.message?.contains(key) == true)
    }

    private fun project(seed: Seed): String {
        // The test expectations bear out these limits: petty entries up to 100 are auto-accepted,
        // the accountant may accept up to 1000, and custody grants of 2500 and 3000 wait for the
        // owner's approval.
        seed.limits(100.0, 1000.0, 2000.0)
        seed.custody(seed.engineer, 20000.0)
        return seed.project("فيلا التجمع", "أساسات", "تشطيب")
    }

    @Test
    fun reviewQueue() {
        val seed = Seed()
        val p = project(seed)
        // Both materials amounts are under the accountant's 1000 limit, so the bulk accept can
        // succeed; the 150 petty entry is over the 100 auto-accept limit and stays pending.
        val ids = listOf("أسمنت" to 300.0, "رمل" to 400.0).map { (d, a) -> seed.expense(seed.engineer, p, null, "materials", d, a) }
        seed.expense(seed.engineer, p, null, "petty", "شاي", 150.0)
        val grants = listOf(2500.0, 3000.0).map {
            Backend.obj(Backend.rpc(seed.accountant.token, "give_custody", "p_office" to seed.office, "p_member" to seed.supervisor.id,
                "p_amount" to it, "p_method" to "cash", "p_purpose" to null))["id"]!!.jsonPrimitive.content
        }
        val acc = launch(seed.accountant.email)
        badge(seed.waiting(seed.accountant))
        press("المراجعة")
        compose.waitFor("شاي")
        // Each filter is checked both ways: the other kind's row must disappear and a matching row
        // must stay.
        press("نثريات"); gone("أسمنت"); compose.waitFor("شاي")
        press("مواد"); gone("شاي"); compose.waitFor("رمل")
        press("الكل"); compose.waitFor("شاي")
        // Only the two materials rows are ticked, so the bulk button's label carries the count 2.
        tick("أسمنت"); tick("رمل")
        press("قبول المحدد (2)")
        compose.waitFor("قُبلت المصروفات المحددة.")
        ids.forEach { assertEquals("accepted", seed.exp(it)) }
        gone("رمل")
        // After the bulk accept, the 150 petty entry is all the accountant has left.
        badge(1); assertEquals(1, seed.waiting(seed.accountant))
        acc.close()

        launch(seed.owner.email)
        badge(seed.waiting(seed.owner))
        press("المراجعة")
        compose.waitFor("عُهد بانتظار موافقتك")
        // The first approve button belongs to the 2500 grant, which is why that row must vanish
        // and the second grant, rejected next, must end cancelled.
        press("موافقة")
        compose.waitFor("وافقت على العهدة.")
        gone("المشرف · 2,500")
        press("رفض")
        compose.waitFor("رُفضت العهدة.")
        assertEquals(listOf("awaiting_confirm", "cancelled"), grants.map { seed.get("custody_grants", it) })
        gone("عُهد بانتظار موافقتك")
        // With both grants decided, the owner's count falls from 3 to the one pending petty entry.
        badge(1); assertEquals(1, seed.waiting(seed.owner))
    }

    @Test
    fun reviewOneExpense() {
        val seed = Seed()
        val p = project(seed)
        val items = seed.items(p)
        // The 3000 bytes cycle through every byte value, so a truncated or re-encoded download
        // would not compare equal.
        val bytes = ByteArray(3000) { it.toByte() }
        val path = uploadReceipt(seed, seed.engineer, bytes)
        val a = Backend.obj(Backend.rpc(seed.engineer.token, "submit_expense", "p_office" to seed.office, "p_project" to p,
            "p_item" to null, "p_kind" to "materials", "p_description" to "طوب", "p_amount" to 500.0, "p_spent_on" to null,
            "p_receipt_path" to path))["id"]!!.jsonPrimitive.content
        val (b, c, d) = listOf("بلاط" to 600.0, "خشب" to 5000.0, "دهان" to 3000.0).map { (x, v) -> seed.expense(seed.engineer, p, null, "materials", x, v) }

        val acc = launch(seed.accountant.email)
        press("المراجعة")
        compose.tap("طوب")
        press("عرض الإيصال")
        // Showing the receipt starts an activity with the receipt's URL as its data; the test
        // takes that intent from Robolectric's shadow application and downloads the URL itself.
        val app = shadowOf(context as Application)
        compose.until { app.peekNextStartedActivity() != null }
        val url = URI(app.nextStartedActivity.data.toString())
        assertArrayEquals(bytes, HttpClient.newHttpClient().send(HttpRequest.newBuilder(url).build(), HttpResponse.BodyHandlers.ofByteArray()).body())
        // Accepting opens the next expense in the queue, which is why بلاط is awaited next.
        press("قبول")
        compose.waitFor("بلاط")
        assertEquals("accepted", seed.exp(a))

        press("رفض")
        // The reject button stays disabled until a reason is picked.
        compose.onAllNodes(hasText("رفض المصروف") and hasClickAction()).onFirst().assertIsNotEnabled()
        press("المبلغ لا يطابق الإيصال")
        compose.type("ملاحظة لمن سجّله", "الفاتورة 550")
        press("رفض المصروف")
        // خشب is 5000, over the accountant's 1000 limit, so its screen shows the limit message and
        // acceptance is disabled.
        compose.waitFor("المبلغ أعلى من حدّ قبول المحاسب")
        compose.waitFor("خشب")
        assertEquals("rejected|المبلغ لا يطابق الإيصال|الفاتورة 550", seed.exp(b, "status", "reject_reason", "reject_note"))

        compose.onAllNodes(hasText("قبول") and hasClickAction()).onFirst().assertIsNotEnabled()
        press("لصاحب المكتب")
        compose.type("ملاحظة لصاحب المكتب", "مبلغ كبير")
        press("إرسال")
        compose.waitFor("دهان")
        assertEquals("escalated|مبلغ كبير", seed.exp(c, "status", "forward_note"))

        // The 3000 expense is also over the limit; correcting its item and sending it on stores
        // both the new item_id and the escalated status.
        press("تصحيح")
        press("تشطيب")
        press("تصحيح وإرسال لصاحب المكتب")
        compose.waitFor("لا شيء بانتظار المراجعة الآن.")
        assertEquals("escalated|${items["تشطيب"]}", seed.exp(d, "status", "item_id"))
        acc.close()

        launch(seed.owner.email)
        press("المراجعة")
        compose.waitFor("بانتظار قرارك")
        compose.tap("خشب")
        press("قبول")
        compose.waitFor("دهان")
        // Returning the second escalated expense puts it back to pending for the accountant, as
        // the combined check below shows.
        press("إعادة للمحاسب")
        compose.waitFor("أُعيد المصروف إلى المحاسب.")
        gone("بانتظار قرارك")
        assertEquals("accepted|${seed.owner.id}|pending", seed.exp(c, "status", "reviewed_by") + "|" + seed.exp(d))
        // Accepting one decided meanwhile elsewhere (after the last message): the app's message.
        compose.tap("دهان"); compose.waitFor("تصحيح")
        Backend.rpc(seed.owner.token, "review_expense", "p_expense" to d, "p_action" to "reject", "p_reason" to "مكرر")
        compose.mainClock.advanceTimeBy(5000); press("قبول")
        compose.waitFor("تغيّرت حالة هذا العنصر")
    }

    @Test
    fun reviewExpenseRules() {
        val seed = Seed()
        val p = project(seed)
        val acc = seed.accountant.token
        // Calls the RPC directly, bypassing the UI, so each server-side rule can be checked on its
        // own.
        fun review(t: String, id: String, action: String, reason: String? = null) =
            Backend.rpc(t, "review_expense", "p_expense" to id, "p_action" to action, "p_reason" to reason)
        val big = seed.expense(seed.engineer, p, null, "materials", "حديد", 1500.0)
        val small = seed.expense(seed.engineer, p, null, "materials", "رمل", 1000.0)
        // big (1500) is over the 1000 limit. The steps walk it through the refused moves first:
        // the owner can neither forward it nor return a pending expense, a reason of only spaces
        // counts as missing, and the accountant cannot return it. Once forwarded, it waits for the
        // owner until he returns it to pending.
        fails("over_accountant_limit") { review(acc, big, "accept") }
        fails("not_allowed") { review(seed.owner.token, big, "forward") }
        fails("wrong_status") { review(seed.owner.token, big, "return") }
        fails("reason_required") { review(acc, big, "reject", "  ") }
        fails("not_allowed") { review(acc, big, "return") }
        review(acc, big, "forward")
        fails("waiting_for_owner") { review(acc, big, "accept") }
        review(seed.owner.token, big, "return")
        assertEquals("pending", seed.exp(big))
        // accept_expenses is all or nothing.
        fails("over_accountant_limit") { Backend.rpc(acc, "accept_expenses", "p_expenses" to listOf(small, big)) }
        // small stays pending, so the failed batch accepted nothing even though small alone was
        // within the limit.
        assertEquals("pending", seed.exp(small))
        // The RPC answers with the number of expenses it accepted.
        assertEquals("1", Backend.rpc(acc, "accept_expenses", "p_expenses" to listOf(small)))
        // An accepted expense can no longer be rejected, even by the owner.
        fails("wrong_status") { review(seed.owner.token, small, "reject", "مكرر") }
        val own = seed.expense(seed.accountant, p, null, "materials", "مكتب", 1200.0)
        // The accountant's own 1200 expense goes straight to the owner, unlike the accountant's
        // 1000 entry in pettyAutoAcceptUpToTheLimit. cannot_review_own is the error reported, not
        // the status error.
        assertEquals("escalated", seed.exp(own))
        fails("cannot_review_own") { review(acc, own, "accept") }
    }

    @Test
    fun pettyAutoAcceptUpToTheLimit() {
        val seed = Seed()
        val p = project(seed)
        val row = { id: String -> seed.exp(id, "status", "auto_accepted") }
        // The petty limit is inclusive: 100 auto-accepts, but 100.5 does not. A 50 materials entry
        // stays pending, and the accountant's own entry within the limit is accepted without
        // counting as auto_accepted.
        assertEquals("accepted|true", row(seed.expense(seed.engineer, p, null, "petty", "شاي", 100.0)))
        assertEquals("pending|false", row(seed.expense(seed.engineer, p, null, "petty", "مياه", 100.5)))
        assertEquals("pending|false", row(seed.expense(seed.engineer, p, null, "materials", "مسامير", 50.0)))
        assertEquals("accepted|false", row(seed.expense(seed.accountant, p, null, "materials", "أدوات", 1000.0)))
    }

    @Test
    fun decideCustodyRules() {
        val seed = Seed()
        seed.limits(100.0, 1000.0, 2000.0)
        fun give(t: String, amount: Double) = Backend.obj(Backend.rpc(t, "give_custody", "p_office" to seed.office,
            "p_member" to seed.supervisor.id, "p_amount" to amount, "p_method" to "cash", "p_purpose" to null))
        val decide = { t: String, g: String, yes: Boolean -> Backend.rpc(t, "decide_custody", "p_grant" to g, "p_approve" to yes, "p_note" to null) }
        // Both grants start awaiting_approval, the state that only the owner may decide.
        val (g1, g2) = listOf(2500.0, 3000.0).map { give(seed.accountant.token, it) }
            .onEach { assertEquals("awaiting_approval", it["status"]!!.jsonPrimitive.content) }.map { it["id"]!!.jsonPrimitive.content }
        fails("not_allowed") { decide(seed.accountant.token, g1, true) }
        decide(seed.owner.token, g1, true)
        decide(seed.owner.token, g2, false)
        assertEquals(listOf("awaiting_confirm", "cancelled"), listOf(g1, g2).map { seed.get("custody_grants", it) })
        // A grant already decided cannot be decided again.
        fails("wrong_status") { decide(seed.owner.token, g1, false) }
    }
}
