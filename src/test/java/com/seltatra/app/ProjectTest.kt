/*
 * UI and RPC tests for projects: the project list and its filters, a project's page with its
 * items, team, payments and account, the new-project form, and create_project's refusals. create
 * sends a full default argument map, and any overrides replace entries by key. account reads the
 * project_accounts figures as doubles. msg advances the main clock until a snack bar hides, so
 * later taps are not covered by it. Unlike OfficeTest, fails here matches the error key without
 * quotes.
 */
package com.seltatra.app

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.seltatra.app.ui.contractLabel
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.parseAmount
import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun create(s: Seed, vararg over: Pair<String, Any?>, token: String = s.owner.token): String {
        // The defaults are a percent contract at 10%, one item, the engineer as manager, no
        // members and no client e-mail.
        val a = linkedMapOf<String, Any?>("p_office" to s.office, "p_name" to "مشروع", "p_address" to null,
            "p_client_name" to "عميل", "p_client_phone" to null, "p_client_can_view" to false, "p_start" to null,
            "p_expected_end" to null, "p_contract" to "percent", "p_percent" to 10.0, "p_fee" to null,
            "p_low_balance_alert" to null, "p_items" to listOf("محارة"), "p_manager" to s.engineer.id,
            "p_members" to listOf<Any>(), "p_client_email" to "")
        // putAll replaces values for keys that are already present, and the linked map keeps each
        // key at its original position.
        a.putAll(over)
        return Backend.rpc(token, "create_project", *a.toList().toTypedArray())
    }

    private fun pay(s: Seed, p: String, amount: Double, token: String = s.owner.token) = Backend.rpc(token,
        "record_client_payment", "p_project" to p, "p_amount" to amount, "p_method" to "cash", "p_paid_on" to null)

    /**
     * The engineer submits the expense and the owner accepts it, so it counts as approved in the
     * project account.
     */
    private fun accepted(s: Seed, p: String, amount: Double, item: String? = null) = Backend.rpc(s.owner.token, "review_expense",
        "p_expense" to s.expense(s.engineer, p, item, "materials", "أسمنت", amount), "p_action" to "accept")

    private fun account(s: Seed, p: String) =
        row(s.owner.token, "project_accounts?project_id=eq.$p&select=payments,approved,pending,fee,client_balance").mapValues { it.value.toDouble() }

    private fun team(s: Seed, p: String) = Backend.rows(s.owner.token, "project_members?project_id=eq.$p&select=membership_id,is_manager")
        .associate { it.jsonObject["membership_id"]!!.jsonPrimitive.content to it.jsonObject["is_manager"]!!.jsonPrimitive.content }

    private fun fails(key: String, block: () -> Unit) =
        runCatching(block).exceptionOrNull().let { assertTrue("$key: $it", it?.message?.contains(key) == true) }

    /** The last node reading exactly [text] (the bottom bar's tab, a chip). */
    private fun tapLast(text: String) =
        compose.waitFor(text).let { compose.onAllNodesWithText(text).onLast().also { runCatching { it.performScrollTo() } }.performClick() }

    /** A team picker's card: the first is the manager's, the last the member's. */
    private fun pick(name: String, member: Boolean) = compose.onAllNodes(hasText(name, substring = true) and hasClickAction())
        .also { n -> compose.until { n.fetchSemanticsNodes().isNotEmpty() } }.let { if (member) it.onLast() else it[0] }
        .performScrollTo().performClick()

    /** A project page's tab, the page scrolled up first. */
    private fun tab(name: String) { compose.waitFor("رصيد العميل").performScrollTo(); tapLast(name) }

    /**
     * Checks once and does not wait, unlike the waiting helpers.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    /** The app's message shows, then goes (its snack bar hides buttons). */
    private fun msg(text: String) { compose.waitFor(text); compose.until { compose.mainClock.advanceTimeBy(1000); gone(text) } }

    @Test
    fun projectsListByStatusWithAccounts() {
        val s = Seed()
        s.custody(s.engineer, 5000.0)
        accepted(s, s.project("برج النيل", "محارة"), 2000.0)
        pay(s, create(s, "p_name" to "فيلا الشروق", "p_low_balance_alert" to 5000.0), 1000.0)
        launch(s.owner.email)
        tapLast("المشاريع")
        compose.waitFor("عميل برج النيل · نسبة إشراف 10%")
        // Worked: the fee is 10% of the 2000 accepted = 200, and there are no payments yet.
        compose.waitFor("دفعات 0 · مصروفات 2,000 · أتعاب 200")
        compose.waitFor("دفعات 1,000 · مصروفات 0 · أتعاب 0")
        // Paid 1000 with no expenses or fee, which is below the 5000 alert, so this project is
        // flagged.
        compose.waitFor("رصيد منخفض")
        compose.tap("مغلقة")
        compose.waitFor("لا توجد مشاريع هنا.")
        compose.tap("الكل")
        compose.waitFor("فيلا الشروق")
    }

    @Test
    fun myProjectsForFieldStaff() { // and a project page as field staff see it
        val s = Seed()
        val p = s.project("عمارة الزمالك", "محارة", "دهانات")
        Backend.rpc(s.engineer.token, "set_item_done", "p_item" to s.items(p)["محارة"], "p_done" to true)
        // The owner manages this project and the engineer is not on its team, so the engineer's
        // list must not show it.
        create(s, "p_name" to "شاليه الساحل", "p_manager" to s.owner.id)
        launch(s.engineer.email)
        tapLast("مشاريعي")
        compose.waitFor("أُنجز 1 من 2 بنود")
        compose.waitFor("مدير المشروع")
        assertTrue(gone("شاليه الساحل"))
        compose.tap("تسجيل مصروف")
        compose.waitFor("بلا بند") // the form, on this project
        compose.onAllNodesWithContentDescription("رجوع")[0].performClick()
        compose.tap("عمارة الزمالك")
        compose.tap("دهانات")
        compose.waitFor("أُنجز 2 من 2 بنود")
        compose.type("بند جديد", "عزل حراري")
        compose.tap("إضافة")
        compose.waitFor("أُضيف البند.")
        assertTrue("عزل حراري" in s.items(p))
    }

    @Test
    fun projectPageItemsTeamPaymentsAccount() {
        val s = Seed()
        s.custody(s.engineer, 5000.0)
        val p = s.project("برج القاهرة", "محارة")
        accepted(s, p, 2000.0, s.items(p)["محارة"])
        launch(s.owner.email)
        tapLast("المشاريع")
        compose.tap("برج القاهرة")
        // Worked: 0 paid − 2000 accepted − 200 fee = −2200.
        compose.waitFor("−2,200 ج.م")
        compose.waitFor("مواد 2,000")
        compose.tap("إضافة")
        msg("اكتب اسم البند.")
        compose.type("بند جديد", "حديد")
        compose.tap("إضافة")
        msg("أُضيف البند.")
        // done_at comes back as the text "null" while the item is open.
        val done = { row(s.owner.token, "project_items?id=eq.${s.items(p)["حديد"]}&select=done_at")["done_at"] != "null" }
        compose.tap("حديد")
        compose.until { done() }
        compose.waitFor("انتهى")
        compose.tap("حديد")
        compose.until { !done() && gone("انتهى") }

        tab("الفريق")
        // The supervisor is picked on the manager's card and the engineer on the member's card;
        // the saved team map below shows that.
        pick(s.supervisor.name, false)
        pick(s.engineer.name, true)
        compose.tap("حفظ الفريق")
        msg("حُفظ فريق المشروع.")
        assertEquals(mapOf(s.supervisor.id to "true", s.engineer.id to "false"), team(s, p))

        tab("الدفعات")
        compose.tap("تسجيل دفعة من العميل")
        compose.tap("تسجيل الدفعة")
        compose.waitFor("اكتب مبلغًا صحيحًا أكبر من صفر.")
        compose.type("المبلغ (ج.م)", "12,500")
        compose.type("الدفعة الثانية", "الدفعة الأولى")
        compose.tap("تسجيل الدفعة")
        compose.waitFor("سُجّلت الدفعة.")
        // Worked: 12500 paid − 2000 accepted − 200 fee = 10300.
        assertEquals(10300.0, account(s, p)["client_balance"]!!, 0.0)
        compose.waitFor("10,300 ج.م")
        compose.waitFor("الدفعة الأولى")

        tab("المصروفات")
        compose.waitFor("أسمنت")
    }

    @Test
    fun newProjectThroughTheForm() {
        val s = Seed()
        launch(s.owner.email)
        tapLast("المشاريع")
        compose.tap("مشروع جديد")
        compose.tap("إنشاء المشروع")
        msg("اكتب اسم المشروع.")
        compose.type("اسم المشروع", "فيلا التجمع")
        compose.type("اسم العميل", "سامي فؤاد")
        compose.waitFor("نسبة إشراف 0%").performScrollTo()
        compose.type("نسبة الإشراف (%)", "12.5")
        compose.type("YYYY-MM-DD", "2020-01-01")
        compose.tap("إنشاء المشروع")
        msg("تاريخ التسليم قبل تاريخ البدء.")
        compose.type("2020-01-01", "2030-12-31")
        // Deletes the first item ten times. The later assertion that the items are exactly the two
        // added ones only holds if this clears every starting item.
        repeat(10) { compose.onAllNodesWithContentDescription("حذف البند")[0].performScrollTo().performClick(); compose.waitForIdle() }
        listOf("حفر", "خرسانة").forEach { compose.type("بند آخر", it); compose.tap("إضافة") }
        pick(s.engineer.name, false)
        pick(s.supervisor.name, true)
        compose.tap("إنشاء المشروع")
        compose.waitFor("دفعات العميل") // its page
        compose.waitFor("نسبة إشراف 12.5%")
        // row assumes that the office now has exactly this one project.
        val p = row(s.owner.token, "projects?office_id=eq.${s.office}&select=id,expected_end")
        assertEquals("2030-12-31", p["expected_end"])
        assertEquals(setOf("حفر", "خرسانة"), s.items(p["id"]!!).keys)
        assertEquals(mapOf(s.engineer.id to "true", s.supervisor.id to "false"), team(s, p["id"]!!))
    }

    @Test
    fun createProjectRefusesWithTheKeyTheAppMaps() {
        val s = Seed()
        listOf(
            "project_name_required" to arrayOf("p_name" to " "),
            "client_name_required" to arrayOf("p_client_name" to ""),
            "invalid_phone" to arrayOf("p_client_phone" to "12"),
            "client_email_required" to arrayOf("p_client_can_view" to true),
            "invalid_email" to arrayOf("p_client_email" to "sami@"),
            "client_email_is_team" to arrayOf("p_client_email" to s.engineer.email),
            "invalid_percent" to arrayOf("p_percent" to 150.0),
            "invalid_percent" to arrayOf("p_percent" to null),
            "invalid_fee" to arrayOf("p_contract" to "fixed", "p_fee" to null),
            "invalid_dates" to arrayOf("p_start" to "2026-05-01", "p_expected_end" to "2026-04-30"),
            "invalid_dates" to arrayOf("p_start" to "أمس"),
        ).forEach { (key, over) ->
            fails(key) { create(s, *over) }
            // Each key must map to its own message, not to the generic unexpected-error text.
            assertNotEquals("حدث خطأ غير متوقع. حاول مرة أخرى.", RuntimeException(key).errorText())
        }
        fails("not_allowed") { create(s, token = s.engineer.token) }
        // one client by e-mail, invited once
        val a = create(s, "p_client_email" to "Sami@Test.example", "p_client_can_view" to true)
        // The same address in a different letter case must resolve to one client and one client
        // membership.
        val b = create(s, "p_client_email" to "sami@test.example")
        assertEquals(1, Backend.rows(s.owner.token, "projects?id=in.($a,$b)&select=client_id").map { it.toString() }.toSet().size)
        assertEquals(1, Backend.rows(s.owner.token, "memberships?office_id=eq.${s.office}&role=eq.client&select=id").size)
    }

    @Test
    fun projectAccountFromPaymentsAndAcceptedExpenses() {
        val s = Seed()
        s.custody(s.engineer, 10000.0)
        val p = s.project("برج الأمل", "محارة")
        pay(s, p, 10000.0)
        pay(s, p, 500.0, s.accountant.token)
        accepted(s, p, 3000.0)
        s.expense(s.engineer, p, null, "materials", "رمل", 700.0) // pending
        val a = account(s, p)
        // Worked: payments = 10000 + 500 = 10500, approved = 3000, pending = 700, fee = 10% × 3000
        // = 300, and balance = 10500 − 3000 − 300 = 7200.
        assertEquals(listOf(10500.0, 3000.0, 700.0, 300.0, 7200.0), listOf("payments", "approved", "pending", "fee", "client_balance").map { a[it] })
        val f = create(s, "p_contract" to "fixed", "p_fee" to 2000.0, "p_percent" to 5.0)
        pay(s, f, 1000.0)
        // A fixed contract charges its 2000 fee whatever p_percent says: 1000 paid − 2000 = −1000.
        assertEquals(-1000.0, account(s, f)["client_balance"]!!, 0.0)
        fails("invalid_amount") { pay(s, p, 0.0) }
        fails("not_allowed") { pay(s, p, 100.0, s.engineer.token) }
    }

    @Test
    fun amountsAndContractLabelsAsTheFormsReadThem() {
        assertEquals(12500.0, parseAmount(" 12,500 ")!!, 0.0)
        // Arabic-Indic digits with the Arabic thousands and decimal separators parse to the same
        // kind of number as Latin digits.
        assertEquals(1250.5, parseAmount("١٬٢٥٠٫٥")!!, 0.0)
        assertNull(parseAmount("عشرة"))
        assertEquals("نسبة إشراف 12.5%", contractLabel("percent", 12.5, null))
        assertEquals("أتعاب إشراف 25,000", contractLabel("fixed", null, 25000.0))
    }
}
