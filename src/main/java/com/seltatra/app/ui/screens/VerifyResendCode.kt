package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** يُعيد طلب رمز تحقّق جديد للبريد. نجاح: رسالة + إعادة ضبط
 *  المؤقّت إلى 60. فشل: يُعرض الخطأ. */
internal suspend fun verifyResendCode(
    email: String,
    info: MutableState<String?>,
    wait: MutableIntState,
    error: MutableState<String?>,
) {
    val err = sendCode(email)
    // A null result means the code was sent; otherwise it is the message shown, and wait stays
    // unchanged.
    if (err == null) {
        info.value = "أرسلنا رمزًا جديدًا."
        wait.intValue = 60
    } else {
        error.value = err
    }
}
