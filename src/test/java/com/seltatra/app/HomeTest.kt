/*
 * Robolectric tests that drive the app's home screens for each role against a backend seeded fresh
 * per test through Seed, and check the figures its views compute. The helpers wrap Backend.rpc and
 * Backend.rows so a test can read one column as text or a number, or act as the owner or the
 * accountant. Offline tests switch the network and wait for AppSession.online to follow before
 * touching the UI. Outbox tests must call testWork before anything is queued. runSync then marks
 * the constraints as met, so the queued "outbox" work runs inline on the test thread.
 */
package com.seltatra.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.seltatra.app.data.AppSession
import com.seltatra.app.data.ExpenseKind
import com.seltatra.app.data.Outbox
import com.seltatra.app.data.OutboxItem
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.money
import com.seltatra.app.ui.moneyMinus
import com.seltatra.app.ui.screens.ReviewBadge
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics lets captureToImage in ownerHomeShowsTheOfficeFigures render real pixels for the
 * PNG it writes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    /**
     * The empty rule starts no activity, so each test launches the app itself through launch or
     * start after seeding its data.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** The one row's value of the column selected by [q], as [s]'s owner reads it. */
    private fun value(s: Seed, q: String) = Backend.rows(s.owner.token, q).single().jsonObject[q.substringAfter("select=")]!!.jsonPrimitive.content
    private fun figure(s: Seed, q: String) = value(s, q).toDouble()
    /**
     * Waits until no node's text contains [text] even as a substring, so a longer label that
     * includes it also keeps the wait going.
     */
    private fun gone(text: String) = compose.until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Waiting for AppSession.online to match makes sure the app has seen the switch; otherwise the
     * next tap could act on the old connection state.
     */
    private fun online(on: Boolean) { network(on); compose.until { AppSession.online.value == on } }
    /**
     * Every test starts signed in and connected, so offline behaviour only happens where a test
     * calls online(false).
     */
    private fun start(email: String) { launch(email); online(true) }
    private fun see(vararg t: String) = t.forEach { compose.waitFor(it) }
    /**
     * The RPC runs with the owner's token. review below uses the accountant's token, and reason is
     * sent as null unless the action needs one.
     */
    private fun Seed.own(fn: String, vararg a: Pair<String, Any?>) = Backend.rpc(owner.token, fn, *a)
    private fun Seed.review(e: String, action: String, reason: String? = null) =
        Backend.rpc(accountant.token, "review_expense", "p_expense" to e, "p_action" to action, "p_reason" to reason)
    /**
     * The owner grants custody from the office to [to] in cash.
     */
    private fun Seed.give(to: Person, amount: Double) = own("give_custody", "p_office" to office, "p_member" to to.id, "p_amount" to amount, "p_method" to "cash")
    /**
     * The owner records a cash client payment; p_paid_on is sent as null.
     */
    private fun Seed.pay(p: String, amount: Double) = own("record_client_payment", "p_project" to p, "p_amount" to amount, "p_method" to "cash", "p_paid_on" to null)

    /**
     * Swaps in a test WorkManager whose SynchronousExecutor runs workers on the calling thread. It
     * has to run before the app enqueues the outbox work, so that the work lands in this instance.
     */
    private fun testWork() = WorkManagerTestInitHelper.initializeTestWorkManager(context,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /** What WorkManager does once connected: runs the queued SyncWorker. */
    private fun runSync() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("outbox").get()
        .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }

    @Test
    fun expenseQueuedOfflineIsSentWhenTheNetworkReturns() {
        val s = Seed()
        s.project("عمارة النخيل", "محارة")
        s.custody(s.engineer, 3000.0)
        start(s.engineer.email)
        testWork()
        compose.waitFor("المتبقي معك من العهدة")
        online(false)
        compose.waitFor("لا يوجد اتصال")
        compose.tap("تسجيل مصروف")
        compose.type("أسمنت للأعمدة", "بلاط المدخل")
        compose.type("المبلغ", "450")
        compose.tap("إرسال")
        compose.waitFor("بانتظار الإنترنت")
        compose.waitFor("(1 بانتظار الإرسال)")
        // Before any network comes back, the outbox holds exactly one item, and it carries the
        // typed description.
        assertEquals("بلاط المدخل", Outbox.items.value.single().input.description)
        online(true)
        // The test WorkManager holds constrained work until its constraints are marked met, so the
        // sync only runs here.
        runSync()
        compose.until { Outbox.items.value.isEmpty() }
        gone("بانتظار الإنترنت"); gone("لا يوجد إنترنت")
        // The expense reaches the server as "pending", read back through the owner's token.
        assertEquals("pending", value(s, "expenses?spender_id=eq.${s.engineer.id}&select=status"))
        compose.waitFor("بلاط المدخل")
    }

    @Test
    fun outboxMarksAServerErrorAndSendsAfterRetry() { // Outbox.flush: server error on the row, retry clears it
        val s = Seed()
        val p = s.project("مخزن الورشة")
        // The team holds only the engineer, so the supervisor's queued expense is refused by the
        // server with the team error asserted below.
        s.own("set_project_team", "p_project" to p, "p_manager" to s.engineer.id, "p_members" to listOf(s.engineer.id))
        start(s.supervisor.email)
        testWork()
        compose.waitFor("المتبقي معك من العهدة")
        val input = Repo.ExpenseInput(p, null, ExpenseKind.Petty, "مياه للعمال", 60.0, null, null, Repo.today(), null, "own_money")
        // runBlocking waits until the item is stored, so the sync that follows finds it.
        runBlocking { Outbox.add(context, OutboxItem(officeId = s.office, input = input, projectName = "مخزن الورشة")) }
        runSync()
        // A refused item stays in the outbox with its error set; the server error does not remove
        // it.
        compose.until { Outbox.items.value.single().error != null }
        assertEquals("لست ضمن فريق هذا المشروع.", Outbox.items.value.single().error)
        compose.waitFor("لم يُرسل")
        gone("بانتظار الإرسال")
        // Adding the supervisor to the team is what lets the retry succeed.
        s.own("set_project_team", "p_project" to p, "p_manager" to s.engineer.id, "p_members" to listOf(s.engineer.id, s.supervisor.id))
        compose.tap("الكل")
        compose.tap("مياه للعمال")
        compose.tap("إعادة المحاولة")
        // Retry only clears the error. A separate runSync is still needed to send the item.
        compose.until { Outbox.items.value.singleOrNull()?.error == null }
        runSync()
        compose.until { Outbox.items.value.isEmpty() }
        assertEquals("accepted", value(s, "expenses?spender_id=eq.${s.supervisor.id}&select=status"))
    }

    @Test
    fun ownerHomeShowsTheOfficeFigures() { // also writes the PNG of the owner's home
        val s = Seed()
        val p = s.project("فيلا الشروق", "أساسات", "خرسانة")
        s.project("برج النيل")
        s.own("set_opening_balance", "p_office" to s.office, "p_amount" to 50000.0)
        s.pay(p, 10000.0)
        s.custody(s.engineer, 5000.0)
        val a = s.expense(s.engineer, p, null, "materials", "أسمنت", 800.0)
        s.review(a, "accept")
        val f = s.expense(s.engineer, p, null, "materials", "حديد تسليح", 1500.0)
        s.review(f, "forward")
        s.expense(s.engineer, p, null, "materials", "رمل", 300.0)
        s.give(s.supervisor, 2000.0)
        start(s.owner.email)
        val treasury = figure(s, "office_treasury?office_id=eq.${s.office}&select=balance")
        val balance = figure(s, "project_accounts?project_id=eq.$p&select=client_balance")
        // Worked: treasury = 50000 opening + 10000 paid − 5000 − 2000 custody = 53000. Client
        // balance = 10000 paid − 800 accepted − 80 (10% fee) = 9120. The forwarded 1500 and the
        // pending 300 are not counted.
        assertEquals(53000.0, treasury, 0.0); assertEquals(9120.0, balance, 0.0)
        see("${money(treasury)} ج.م", "${money(balance)} ج.م", "مصروف بانتظار قرارك", "حديد تسليح", "عهدة لم يؤكَّد استلامها",
            "مصروف قيد مراجعة المحاسب", "2,400 ج.م", "مع شخص واحد", "برج النيل", "صرف عهدة 2,000 لـ سعيد المشرف")
        compose.until { ReviewBadge.count.value == 2 }
        // The path is relative to the test's working directory; mkdirs creates the parent folders
        // so the stream can open.
        val out = File("target/screens/owner-home.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun accountantHomeShowsQueueForwardedTreasuryAndCustody() {
        val s = Seed()
        val p = s.project("مجمع الياسمين", "تشطيب")
        s.custody(s.engineer, 2000.0); s.custody(s.supervisor, 1000.0)
        s.expense(s.engineer, p, null, "materials", "دهانات", 700.0)
        val f = s.expense(s.supervisor, p, null, "materials", "كابلات", 600.0)
        s.review(f, "forward")
        start(s.accountant.email)
        val treasury = figure(s, "office_treasury?office_id=eq.${s.office}&select=balance")
        compose.waitFor("${moneyMinus(treasury)} ج.م")
        see("مصروف بانتظار مراجعتك", "دهانات")
        see("أُرسلت إلى صاحب المكتب", "كابلات")
        // Worked: remaining custody = (2000 − 700 pending) + (1000 − 600 forwarded) = 1700, spread
        // over two people.
        see("1,700 ج.م", "مع شخصين")
        compose.tap("دهانات")
        compose.waitFor("مراجعة مصروف")
    }

    @Test
    fun engineerHomeShowsCustodyGrantExpensesAndProjects() {
        val s = Seed()
        val p = s.project("برج الروضة", "هيكل")
        s.custody(s.engineer, 4000.0)
        val r = s.expense(s.engineer, p, null, "materials", "خشب", 1000.0)
        s.review(r, "reject", "بلا إيصال")
        s.expense(s.engineer, p, null, "materials", "مسامير", 250.0)
        s.give(s.engineer, 1500.0)
        start(s.engineer.email)
        val custody = "member_custody?membership_id=eq.${s.engineer.id}&select=remaining"
        // The remaining custody starts at 4000 − 250 pending = 3750. The rejected 1000 is not
        // subtracted, and the 1500 grant is not yet confirmed.
        compose.waitFor("${money(figure(s, custody))} ج.م")
        see("بلا إيصال", "مسامير", "برج الروضة")
        compose.waitFor("صرف لك عهدة 1,500 ج.م")
        compose.tap("تأكيد الاستلام")
        // Confirming the grant adds 1500: 3750 + 1500 = 5250.
        compose.waitFor("5,250 ج.م")
        assertEquals(5250.0, figure(s, custody), 0.0)
    }

    @Test
    fun clientHomeShowsOwnProjectsAndItemProgress() {
        val s = Seed()
        val mail = Backend.email("client")
        val p = s.own("create_project", "p_office" to s.office, "p_name" to "بيت العائلة",
            "p_address" to "الزمالك", "p_client_name" to "هدى العميلة", "p_client_phone" to null, "p_client_can_view" to true,
            "p_start" to null, "p_expected_end" to "2027-03-01", "p_contract" to "fixed", "p_percent" to null, "p_fee" to 20000.0,
            "p_low_balance_alert" to null, "p_items" to listOf("حفر", "أساسات", "سقف"), "p_manager" to s.engineer.id,
            "p_members" to listOf(s.engineer.id), "p_client_email" to mail)
        s.project("مشروع عميل آخر", "بند")
        // One of the three items is marked done, which is where "1 of 3" comes from below.
        s.own("set_item_done", "p_item" to s.items(p)["حفر"], "p_done" to true)
        val client = Person(mail, "هدى العميلة")
        // Creating the project with p_client_email made an invited membership for the client. It
        // is read here as the client's only membership and then accepted.
        val invite = Json.parseToJsonElement(Backend.rpc(client.token, "my_memberships")).jsonArray.single().jsonObject["membership_id"]!!.jsonPrimitive.content
        Backend.rpc(client.token, "accept_invite", "p_membership" to invite)
        start(mail)
        see("أهلًا هدى العميلة", "بيت العائلة")
        compose.waitFor("الزمالك · التسليم المتوقع 1 مارس")
        see("أُنجز 1 من 3 بنود", "انتهى ", "جارٍ")
        // The client sees only the project it was invited to, not the office's other project.
        gone("مشروع عميل آخر")
    }

    @Test
    fun custodyAndProjectAccountFigures() { // member_custody.remaining, project_accounts.client_balance
        val s = Seed()
        val p = s.project("مدرسة الحي")
        s.custody(s.supervisor, 5000.0)
        s.give(s.supervisor, 1000.0)
        s.own("record_custody_return", "p_office" to s.office, "p_member" to s.supervisor.id, "p_amount" to 500.0, "p_method" to "cash")
        val a = s.expense(s.supervisor, p, null, "materials", "طوب", 800.0)
        s.review(a, "accept")
        s.expense(s.supervisor, p, null, "materials", "جبس", 300.0)
        val r = s.expense(s.supervisor, p, null, "materials", "زجاج", 200.0)
        s.review(r, "reject", "مكرر")
        s.expense(s.owner, p, null, "materials", "مباشر", 900.0)
        val c = "member_custody?membership_id=eq.${s.supervisor.id}&select="
        // Worked: remaining = 5000 − 500 returned − 800 accepted − 300 pending = 3400. Liability =
        // 3700, because pending is left out. The unconfirmed 1000 grant counts in neither, and the
        // rejected 200 counts nowhere.
        assertEquals(listOf(3400.0, 3700.0, 1000.0), listOf("remaining", "liability", "unconfirmed").map { figure(s, c + it) })
        s.pay(p, 3000.0)
        // 3000 paid − (800 + 900) accepted − 10% of that as the fee
        assertEquals(1130.0, figure(s, "project_accounts?project_id=eq.$p&select=client_balance"), 0.0)
    }
}
