package com.seltatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltatra.app.ui.governorates
import com.seltatra.app.ui.kit.Card
import com.seltatra.app.ui.kit.ChipGroup
import com.seltatra.app.ui.kit.Field
import com.seltatra.app.ui.kit.FieldLabel
import com.seltatra.app.ui.kit.FormScreen
import com.seltatra.app.ui.kit.LinkText
import com.seltatra.app.ui.kit.PhoneField
import com.seltatra.app.ui.theme.C
import com.seltatra.app.ui.theme.T

/**
 * Signup form for an office. Field state lives here, while submission runs in the bottom slot,
 * which receives every state holder.
 */
@Composable fun SignupScreen(onBack: () -> Unit, onCode: () -> Unit, onLegal: (String) -> Unit, onLogin: () -> Unit) {
    // remember keeps these values across recomposition but not across configuration changes such
    // as rotation.
    val officeName = remember { mutableStateOf("") }
    val person = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // first() throws NoSuchElementException if governorates is empty, so the list must hold at
    // least one entry.
    val gov = remember { mutableStateOf(governorates.first()) }
    val agreed = remember { mutableStateOf(false) }
    // Key of the field the current error belongs to ("office", "name", "email", "phone")
    val userType = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when SignupScreen leaves the composition.
    val scope = rememberCoroutineScope()

    FormScreen("سجّل مكتبك", onBack = onBack, bottom = {
        signupScreenContent(scope, onCode, agreed, onLegal, userType, error, email, phone, officeName, person, busy, gov)
    }) {
        Card { SignupIntroContent() }
        // A field shows the error only when userType names it, so at most one field shows an error
        // at a time.
        Field(officeName(officeName), { setOfficeName(officeName, it) }, label = "اسم المكتب", placeholder = "مثال: مكتب النور للتشطيبات", error = if (userType(userType) == "office") errorMessage(error) else null)
        Field(personName(person), { setPersonName(person, it) }, label = "اسمك", placeholder = "مثال: م. كريم يوسف", error = if (userType(userType) == "name") errorMessage(error) else null)
        // The address is laid out left to right inside the Arabic screen.
        Field(email(email), { setEmail(email, it) }, label = "الإيميل", placeholder = "name@gmail.com", helper = "يصلك عليه رمز الدخول في كل مرة", error = if (userType(userType) == "email") errorMessage(error) else null, keyboard = KeyboardType.Email, ltr = true)
        PhoneField(phone(phone), { setPhone(phone, it) }, label = "رقم الجوال (اختياري)", error = if (userType(userType) == "phone") errorMessage(error) else null, placeholder = "111 222 3344")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FieldLabel("المكتب في")
            // Each governorate string is its own chip label.
            ChipGroup(governorates, governorate(gov), { it }, { setGovernorate(gov, it) })
        }
        Text("سيصلك رمز تأكيد على إيميلك. بعدها تضيف فريقك وأول مشروع، وأنت صاحب الحساب والاشتراك.", style = T.small, color = C.muted)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("لديك حساب؟ ", style = T.small.copy(fontSize = 14.sp), color = C.ink2)
            LinkText("سجّل الدخول", onLogin, style = T.smallB.copy(fontSize = 14.sp))
        }
    }
}
