/*
 * Tests recording expenses, both through the engineer's expense form and directly through the
 * submit, resubmit and delete RPCs. The UI tests start from ready or form, which set limits, give
 * 1,000 of confirmed custody and launch the app on line; fields are filled by their placeholders,
 * and the stored row is read back as the engineer through rowOf. Receipts are compared byte for
 * byte through a signed URL. The offline test drives Outbox: network(false) makes sends queue on
 * the phone, and calling network(true) inside until keeps re-announcing the connection until the
 * queue drains or reports an error.
 */
package com.seltatra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.seltatra.app.data.Outbox
import java.io.File
import java.net.URI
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
class ExpenseTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Picks a receipt: answers the app's GetContent request with a file. */
    private fun pick(app: ActivityScenario<MainActivity>, bytes: ByteArray) {
        // Tapping the photo button makes the app start a GetContent request for a result.
        compose.tap("صورة")
        val f = File(context.cacheDir, "r.jpg").apply { writeBytes(bytes) }
        // Polls until the activity has started a for-result request; peeking leaves that request
        // in place for the reply below.
        compose.until { var i: Any? = null; app.onActivity { i = shadowOf(it).peekNextStartedActivityForResult() }; i != null }
        // Answers that same request with RESULT_OK and a file Uri, as a picker would.
        app.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }
        compose.waitFor("صورة الإيصال مرفقة")
    }

    /** A receipt's stored bytes, through a signed URL. */
    private fun stored(p: Person, path: String) = URI("http://127.0.0.1:54321/storage/v1" + Backend.obj(Backend.call("POST",
        "/storage/v1/object/sign/receipts/$path", """{"expiresIn":60}""", p.token))["signedURL"]!!.jsonPrimitive.content).toURL().readBytes()

    /** Waits for the app's message and for its snack bar (over the buttons) to leave. */
    private fun message(text: String) {
        compose.waitFor(text)
        // Advances the test clock one second per pass, so the snack bar's timeout runs out without
        // waiting in real time.
        compose.until { compose.mainClock.advanceTimeBy(1000); compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty() }
    }

    /** The engineer's home, on line, the app-lock offer declined. */
    private fun engineer(s: Seed) = launch(s.engineer.email).also {
        // Goes on line after launch, then moves the clock on two seconds before tapping the
        // decline button.
        network(true); compose.waitFor("آخر مصروفاتك"); compose.mainClock.advanceTimeBy(2000); compose.tap("لاحقًا")
    }

    /** The expense form from the engineer's home, 1,000 of custody. */
    private fun ready(s: Seed) = engineer(s.also { it.limits(100.0, 5000.0, 5000.0); it.custody(it.engineer, 1000.0) })
    private fun form(s: Seed) = ready(s).also { new() }
    private fun new() { compose.tap("تسجيل مصروف"); compose.waitFor("نوع المصروف") }

    /**
     * Exact match, last node, so the form's send button is chosen over other text that merely
     * contains the word.
     */
    private fun send() = compose.tapExact("إرسال")
    /**
     * The description field is found by its placeholder and the amount field by its label.
     */
    private fun fill(description: String, amount: String) { compose.type("مثال: أسمنت للأعمدة", description); compose.type("المبلغ (ج.م)", amount) }

    @Test
    fun recordAnExpenseWithReceiptAndOverage() {
        val s = Seed()
        val project = s.project("برج النيل", "الأعمدة")
        val app = ready(s)
        compose.tap("مشاريعي"); compose.tap("برج النيل"); compose.waitFor("البنود")
        new(); compose.waitFor("المتبقي معك من العهدة: 1,000")
        compose.tap("الأعمدة")
        fill("أسمنت", "1200")
        // 1,200 is more than the 1,000 of custody, so the form asks how the difference was paid;
        // this choice is stored as own_money.
        compose.tap("دفعت الفرق من مالي")
        // A fixed byte pattern lets the stored receipt be compared exactly with what was picked.
        val bytes = ByteArray(3000) { (it * 7).toByte() }.also { pick(app, it) }
        send(); compose.waitFor("سُجّل المصروف.")
        val e = s.rowOf("expenses?project_id=eq.$project&select=status,item_id,overage_mode,receipt_path")
        assertEquals(listOf("pending", s.items(project)["الأعمدة"], "own_money"), listOf(e["status"], e["item_id"], e["overage_mode"]))
        assertArrayEquals(bytes, stored(s.engineer, e["receipt_path"]!!))
    }

    @Test
    fun wagesWithANewWorkerAfterMistakes() {
        val s = Seed()
        val project = s.project("فيلا")
        form(s)
        compose.tap("أجور حرفي"); compose.type("المبلغ (ج.م)", "400")
        // No description yet, so the form refuses first with that message, then for the missing
        // worker.
        send(); message("اكتب بيان المصروف.")
        compose.type("مثال: أسمنت للأعمدة", "يومية")
        send(); message("اختر الحرفي لمصروف الأجور.")
        compose.tap("اختر الحرفي أو أضفه")
        compose.type("مثال: عم سيد", "عم سيد"); compose.type("مثال: نجار", "نجار")
        compose.tap("إضافة الحرفي")
        // Waits for the new-worker sheet to close before checking that the worker is selected.
        compose.until { compose.onAllNodesWithText("حرفي جديد").fetchSemanticsNodes().isEmpty() }
        compose.waitFor("عم سيد")
        send(); compose.waitFor("سُجّل المصروف.")
        val e = s.rowOf("expenses?project_id=eq.$project&select=status,kind,worker_id")
        assertEquals("pending" to "wages", e["status"] to e["kind"])
        assertEquals("عم سيد", s.rowOf("workers?id=eq.${e["worker_id"]}&select=full_name")["full_name"])
    }

    @Test
    fun draftDeletedThenPettyAccepted() {
        val s = Seed()
        val project = s.project("عمارة")
        form(s)
        compose.tap("نثريات"); fill("شاي", "50")
        compose.tap("حفظ كمسودة")
        message("حُفظت المسودة.")
        assertEquals("draft", s.rowOf("expenses?project_id=eq.$project&select=status")["status"])
        compose.tap("نثريات · شاي")
        compose.tap("حذف المسودة"); compose.tapExact("حذف")
        compose.until { Backend.rows(s.engineer.token, "expenses?project_id=eq.$project&select=id").isEmpty() }
        new()
        compose.tap("نثريات"); fill("مياه", "80")
        // 80 is within the petty limit of 100, so this expense is accepted automatically.
        send(); compose.waitFor("قُبل تلقائيًا")
        assertEquals("accepted", s.rowOf("expenses?project_id=eq.$project&select=status")["status"])
    }

    @Test
    fun rejectedExpenseResubmitted() {
        val s = Seed()
        val project = s.project("مول")
        s.custody(s.engineer, 1000.0)
        val id = s.expense(s.engineer, project, null, "materials", "رمل", 300.0)
        Backend.rpc(s.accountant.token, "review_expense", "p_expense" to id, "p_action" to "reject", "p_reason" to "غير واضح")
        engineer(s)
        compose.tap("مواد · رمل")
        compose.waitFor("رُفض هذا المصروف: غير واضح")
        compose.type("المبلغ (ج.م)", "350"); compose.tap("إعادة الإرسال"); compose.waitFor("سُجّل المصروف.")
        // The amount column comes back as text, hence "350.0".
        assertEquals(mapOf("status" to "pending", "amount" to "350.0"), s.rowOf("expenses?id=eq.$id&select=status,amount"))
    }

    @Test
    fun outboxQueuedOfflineEditedRemovedRetried() {
        val s = Seed()
        val project = s.project("برج")
        val app = form(s)
        // Goes offline before sending, so both expenses are queued on the phone.
        network(false)
        fill("بلاط", "200")
        val bytes = ByteArray(2000) { (it * 13).toByte() }.also { pick(app, it) }
        send(); message("حُفظ على الجوال")
        new()
        fill("دهان", "100")
        send(); message("حُفظ على الجوال")
        compose.tap("الكل")
        compose.waitFor("بانتظار الإنترنت")
        compose.tap("مواد · دهان"); compose.tap("حذف من الجوال"); compose.tapExact("حذف")
        // Deleting from the phone removes only that queued item.
        compose.until { Outbox.items.value.map { it.input.description } == listOf("بلاط") }
        compose.tap("مواد · بلاط"); compose.tap("تعديل")
        compose.waitFor("صورة الإيصال مرفقة")
        compose.type("المبلغ (ج.م)", "250")
        send(); message("حُفظ على الجوال")
        // Editing replaces the queued item rather than adding one: a single item remains, now at
        // 250.
        compose.until { Outbox.items.value.singleOrNull()?.input?.amount == 250.0 }
        fun team(vararg m: Person) = Backend.rpc(s.owner.token, "set_project_team", "p_project" to project, "p_manager" to m[0].id, "p_members" to m.map { it.id })
        // With the engineer off the team, the backend refuses the queued send; each pass
        // re-announces the network so the outbox retries.
        team(s.supervisor) // off the team: sending fails
        compose.until { network(true); Outbox.items.value.single().error != null }
        compose.waitFor("لست ضمن فريق هذا المشروع.")
        // Once the engineer is back on the team, a manual retry drains the queue, and the receipt
        // queued offline is uploaded with it.
        team(s.engineer, s.supervisor)
        compose.tap("مواد · بلاط"); compose.tap("إعادة المحاولة")
        compose.until { network(true); Outbox.items.value.isEmpty() }
        val e = s.rowOf("expenses?project_id=eq.$project&select=status,amount,receipt_path")
        assertEquals("pending" to "250.0", e["status"] to e["amount"])
        assertArrayEquals(bytes, stored(s.engineer, e["receipt_path"]!!))
    }

    /**
     * The single row visible to the engineer, with columns as strings; throws if the query matches
     * no row or several.
     */
    private fun Seed.rowOf(q: String) = row(engineer.token, q)

    // the rules the form rests on
    private fun fails(key: String, call: () -> Any) = assertTrue(key, runCatching(call).exceptionOrNull()?.message.orEmpty().contains(key))

    /**
     * Receipts, workers, vendors and dates are left out; the reply is turned into a map of
     * strings.
     */
    private fun Seed.submit(p: String, kind: String, amount: Double, by: Person = engineer, desc: String = "بند", overage: String? = null, draft: Boolean = false) =
        Backend.obj(Backend.rpc(by.token, "submit_expense", "p_office" to office, "p_project" to p, "p_item" to null, "p_kind" to kind,
            "p_description" to desc, "p_amount" to amount, "p_overage_mode" to overage, "p_draft" to draft)).mapValues { it.value.jsonPrimitive.content }

    @Test
    fun submitRoutesPettyFieldAndStaff() {
        val s = Seed()
        s.limits(100.0, 500.0, 5000.0); s.custody(s.engineer, 1000.0)
        val p = s.project("مخزن")
        // With petty 100 and accountant 500: petty 100 is accepted automatically and 101 waits; an
        // engineer's materials wait; the accountant's 500 is accepted and 501 escalated; the
        // owner's 9,000 is accepted. Only the petty case is flagged as auto-accepted.
        assertEquals(listOf("accepted true", "pending false", "pending false", "accepted false", "escalated false", "accepted false"),
            listOf(s.submit(p, "petty", 100.0), s.submit(p, "petty", 101.0), s.submit(p, "materials", 10.0),
                s.submit(p, "materials", 500.0, s.accountant), s.submit(p, "materials", 501.0, s.accountant), s.submit(p, "materials", 9000.0, s.owner))
                .map { it["status"] + " " + it["auto_accepted"] })
    }

    @Test
    fun submitRefusesMistakes() {
        val s = Seed()
        s.custody(s.engineer, 100.0)
        val p = s.project("مصنع")
        fails("description_required") { s.submit(p, "materials", 10.0, desc = "  ") }
        fails("worker_required") { s.submit(p, "wages", 10.0) }
        // 150 is more than the 100 of custody, so without an overage mode the submission is
        // refused.
        fails("overage_mode_required") { s.submit(p, "materials", 150.0) }
        assertEquals("draft", s.submit(p, "materials", 150.0, draft = true)["status"]) // no overage check
        assertEquals("pending", s.submit(p, "materials", 150.0, overage = "own_money")["status"])
        Backend.rpc(s.owner.token, "set_project_team", "p_project" to p, "p_manager" to s.engineer.id, "p_members" to listOf(s.engineer.id))
        // The supervisor was just dropped from the team, so the refusal comes from team
        // membership, not from the amount.
        fails("not_on_project") { s.submit(p, "materials", 10.0, s.supervisor, overage = "own_money") }
    }

    @Test
    fun onlyRejectedOrDraftsResubmittedOnlyDraftsDeleted() {
        val s = Seed()
        s.limits(100.0, 5000.0, 5000.0); s.custody(s.engineer, 1000.0)
        val p = s.project("نادي")
        fun resubmit(id: String) = Backend.obj(Backend.rpc(s.engineer.token, "resubmit_expense", "p_expense" to id, "p_project" to p,
            "p_item" to null, "p_kind" to "petty", "p_description" to "مياه", "p_amount" to 50.0))["status"]!!.jsonPrimitive.content
        fun delete(by: Person, id: String) = Backend.rpc(by.token, "delete_draft", "p_expense" to id)
        val sent = s.submit(p, "materials", 300.0)["id"]!!
        // A pending expense can be neither resubmitted nor deleted.
        fails("wrong_status") { resubmit(sent) }
        fails("wrong_status") { delete(s.engineer, sent) }
        Backend.rpc(s.accountant.token, "review_expense", "p_expense" to sent, "p_action" to "reject", "p_reason" to "خطأ")
        assertEquals("pending", resubmit(sent)) // no petty auto-accept after a rejection
        val draft = s.submit(p, "materials", 20.0, draft = true)["id"]!!
        // A draft resubmitted as petty 50, within the petty limit, is accepted.
        assertEquals("accepted", resubmit(draft))
        val other = s.submit(p, "materials", 20.0, draft = true)["id"]!!
        // Another member's draft is reported as not found rather than forbidden.
        fails("not_found") { delete(s.supervisor, other) }
        delete(s.engineer, other)
        assertTrue(Backend.rows(s.engineer.token, "expenses?id=eq.$other&select=id").isEmpty())
    }
}
