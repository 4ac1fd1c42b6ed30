package com.seltatra.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import com.seltatra.app.data.AppSession
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun welcomeShowsTheThreeWays() { // J1
        launch(null)
        compose.waitFor("أهلًا بك في معمار")
        compose.waitFor("تسجيل الدخول"); compose.waitFor("انضم لمكتب بكود"); compose.waitFor("سجِّل مكتبك مجانًا")
    }

    @Test
    fun signInWithTheMailedCode() { // J2
        val seed = Seed()
        launch(null)
        compose.tap("تسجيل الدخول")
        compose.type("name@gmail.com", seed.accountant.email)
        compose.tap("أرسل رمز التأكيد")
        compose.waitFor("أدخل الرمز")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(Backend.code(seed.accountant.email))
        compose.until { AppSession.state.value.me?.membershipId == seed.accountant.id }
        assertEquals(seed.office, AppSession.state.value.office?.id)
    }
}
