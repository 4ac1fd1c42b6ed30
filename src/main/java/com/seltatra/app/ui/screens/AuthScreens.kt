package com.seltatra.app.ui.screens

import com.seltatra.app.data.Role
import com.seltatra.app.data.Supa
import com.seltatra.app.ui.authError
import com.seltatra.app.ui.isNetworkError
import io.github.jan.supabase.auth.providers.builtin.OTP
import java.util.concurrent.CancellationException

/**
 * Client has no entry here, unlike in duties.
 */
private val joinRoles = listOf(
    Role.Engineer to "يسجّل مصروفات مشاريعه من عهدته",
    Role.Supervisor to "يسجّل مصروفات الموقع",
    Role.Accountant to "يراجع المصروفات ويصرف العُهد",
)

private val duties = mapOf(
    Role.Engineer to listOf(
        "تستلم عُهدًا من المكتب وتؤكد استلامها",
        "تسجّل مصروفات المواقع بصورة الإيصال، ويراجعها المحاسب",
        "ترى مشاريعك فقط: البنود والتقدّم",
    ),
    Role.Supervisor to listOf(
        "تستلم عُهدًا من المكتب وتؤكد استلامها",
        "تسجّل مصروفات الموقع بصورة الإيصال",
        "ترى مشاريعك فقط",
    ),
    Role.Accountant to listOf(
        "تراجع مصروفات الفريق وتقبلها أو ترفضها",
        "تصرف العُهد وتسجّل دفعات العملاء",
        "ترى حسابات كل المشاريع والخزينة",
    ),
    Role.Client to listOf(
        "ترى بنود مشروعك وما أُنجز منها",
        "تتابع مشروعك من الجوال أو الكمبيوتر",
    ),
)

private const val INVALID_PHONE = "رقم الجوال غير صحيح. اكتبه بالشكل 01XXXXXXXXX."

// حساب مراجعة المتاجر: لا يُرسل له رمز دخول.
private fun isReviewAccount(address: String) = address == "review@app.example"

/**
 * Returns null when the code was sent, or skipped for the review account, and otherwise an error
 * message to show.
 */
private suspend fun sendCode(address: String): String? = try {
    if (!isReviewAccount(address)) {
        Supa.auth.signInWith(OTP) { email = address }
    }
    null
} catch (e: Exception) {
    // Rethrown so that coroutine cancellation still stops the caller instead of being shown as a
    // failed send.
    if (e is CancellationException) throw e
    if (isNetworkError(e))
        "لا يوجد اتصال بالإنترنت. تحقّق من الشبكة وحاول مرة أخرى."
    else
        authError(e.message.orEmpty() + " " + e.toString())
}
