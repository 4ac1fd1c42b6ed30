/*
 * Turns app data into Arabic display text and reads user input back into plain values. Enum
 * extension properties supply labels and tones, shared formatters render money and dates with
 * Latin digits in Cairo time, and normalizers clean up emails and phone numbers. Every date helper
 * goes through parseInstant, formats with an ar-EG formatter, then passes the result through
 * latin. Phone helpers share one convention: normalizePhone stores Egyptian mobiles with the 20
 * country code, and displayPhone and maskedPhone look for that prefix. errorText checks for a
 * network failure first, then the messages table, then the authError heuristics.
 */
package com.seltatra.app.ui

import com.seltatra.app.data.CustodyStatus
import com.seltatra.app.data.ExpenseKind
import com.seltatra.app.data.ExpenseStatus
import com.seltatra.app.data.PayMethod
import com.seltatra.app.data.ProjectRow
import com.seltatra.app.data.Role
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Same wording as the invalid_email entry in messages, so a client-side check and a server
 * rejection show identical text.
 */
const val INVALID_EMAIL = "الإيميل غير صحيح. اكتبه بالشكل name@example.com."
/**
 * errorText returns this whenever isNetworkError is true, before any server key is matched.
 */
const val OFFLINE_TEXT = "لا يوجد اتصال بالإنترنت. تحقّق من الشبكة وحاول مرة أخرى."

/**
 * A fixed choice list whose last entry is a catch-all for any other governorate.
 */
val governorates = listOf("القاهرة", "الجيزة", "الإسكندرية", "محافظة أخرى")

val defaultItems = listOf(
    "محارة", "دهانات", "كهرباء", "سباكة", "سيراميك",
    "جبس بورد", "نجارة", "ألوميتال", "عزل", "تكييف",
)

/**
 * Preset reasons for rejecting an expense, in display order.
 */
val rejectReasons = listOf(
    "الإيصال غير واضح",
    "المبلغ لا يطابق الإيصال",
    "البند أو المشروع غير صحيح",
    "مصروف مكرر",
    "لا يوجد اتفاق مع الحرفي",
)

// أسماء الأدوار داخل المكتب
val Role.label: String
    get() = when (this) {
        // The when is exhaustive, so adding a Role fails to compile until it is mapped here and in
        // duty.
        Role.Owner -> "صاحب المكتب"
        Role.Accountant -> "محاسب"
        Role.Engineer -> "مهندس"
        Role.Supervisor -> "مشرف"
        Role.Client -> "عميل"
    }

// ماذا يملك هذا الدور في التطبيق؟
val Role.duty: String
    get() = when (this) {
        Role.Owner -> "كل الصلاحيات"
        Role.Accountant -> "المراجعة والعُهد والدفعات"
        Role.Engineer -> "مصروفات من عهدته ومشاريعه"
        Role.Supervisor -> "مصروفات الموقع"
        Role.Client -> "يرى حساب مشروعه"
    }

val ExpenseKind.label: String
    get() = when (this) {
        // Compare with short below: only Wages gets a shorter form there, and Materials and Petty
        // read the same in both.
        ExpenseKind.Wages -> "أجور حرفي"
        ExpenseKind.Materials -> "مواد"
        ExpenseKind.Petty -> "نثريات"
    }

val ExpenseKind.short: String
    get() = when (this) {
        ExpenseKind.Wages -> "أجور"
        ExpenseKind.Materials -> "مواد"
        ExpenseKind.Petty -> "نثريات"
    }

val PayMethod.label: String
    get() = when (this) {
        PayMethod.Cash -> "نقدًا"
        PayMethod.Bank -> "تحويل بنكي"
        PayMethod.Instapay -> "إنستاباي"
        PayMethod.Wallet -> "محفظة"
        PayMethod.Check -> "شيك"
    }

val ExpenseStatus.label: String
    get() = when (this) {
        ExpenseStatus.Draft -> "مسودة"
        ExpenseStatus.Pending -> "قيد المراجعة"
        ExpenseStatus.Escalated -> "بانتظار صاحب المكتب"
        ExpenseStatus.Accepted -> "مقبول"
        ExpenseStatus.Rejected -> "مرفوض"
    }

/**
 * Pending and Escalated share Tone.Warn, so only their labels tell them apart.
 */
val ExpenseStatus.tone: Tone
    get() = when (this) {
        ExpenseStatus.Draft -> Tone.N
        ExpenseStatus.Pending -> Tone.Warn
        ExpenseStatus.Escalated -> Tone.Warn
        ExpenseStatus.Accepted -> Tone.Ok
        ExpenseStatus.Rejected -> Tone.Bad
    }

val CustodyStatus.label: String
    get() = when (this) {
        CustodyStatus.AwaitingApproval -> "بانتظار موافقة صاحب المكتب"
        CustodyStatus.AwaitingConfirm -> "لم يؤك\u064E\u0651د استلامها"
        CustodyStatus.Confirmed -> "مستلمة"
        CustodyStatus.Disputed -> "لم يستلمها"
        CustodyStatus.Cancelled -> "ملغاة"
    }

val CustodyStatus.tone: Tone
    get() = when (this) {
        // Both awaiting states share Tone.Warn, and Cancelled shares Tone.N with
        // ExpenseStatus.Draft.
        CustodyStatus.AwaitingApproval -> Tone.Warn
        CustodyStatus.AwaitingConfirm -> Tone.Warn
        CustodyStatus.Confirmed -> Tone.Ok
        CustodyStatus.Disputed -> Tone.Bad
        CustodyStatus.Cancelled -> Tone.N
    }

/** نص عقد المشروع: نسبة إشراف أو أتعاب إشراف ثابتة. */
fun contractLabel(p: ProjectRow): String =
    if (p.isPercent) "نسبة إشراف ${num(p.supervisionPercent ?: 0.0)}%"
    else "أتعاب إشراف ${money(p.supervisionFee ?: 0.0)}"

/** نص العقد من نوعه ("percent" أو غيره) وقيمته. */
fun contractLabel(contract: String, percent: Double?, fee: Double?): String =
    if (contract == "percent") "نسبة إشراف ${num(percent ?: 0.0)}%"
    else "أتعاب إشراف ${money(fee ?: 0.0)}"

// ---------- أرقام و عُملة ----------

private val moneyFmt = DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US))
/**
 * Locale.US symbols force ASCII digits and comma grouping on any device locale. This pattern keeps
 * up to two decimals and drops trailing zeros, so 12.0 prints "12" and 1234.567 prints "1,234.57".
 */
private val numFmt = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US))

/** مبلغ بأرقام إنجليزية مفصولة بفواصل، مع تقريب إلى أقرب عدد صحيح. */
fun money(v: Double?): String = moneyFmt.format((v ?: 0.0).roundToLong())
/**
 * Takes a non-null value, unlike money. Fractions are kept, where money would round them away.
 */
fun num(v: Double): String = numFmt.format(v)

/** مبلغ موقَّع: + للموجب، − للسالب، بلا إشارة للصفر. */
fun signed(v: Double): String = when {
    // money rounds through roundToLong, where ties go toward positive infinity. So signed(1234.5)
    // gives "+1,235", signed(-50.0) gives "−50", and zero gives "0". The prefix is the Unicode
    // minus sign, not a hyphen.
    v > 0 -> "+" + money(abs(v))
    v < 0 -> "−" + money(abs(v))
    else -> money(abs(v))
}

/** مبلغ يظهر بإشارة سالب قبله عندما يكون سالبًا. */
fun moneyMinus(v: Double): String =
    if (v < 0) "−" + money(abs(v)) else money(v)

/** يحوّل الأرقام العربية إلى إنجليزية ويحذف الفواصل والمسافات ثم يقرأ المبلغ. */
fun parseAmount(s: String): Double? {
    // Maps each Arabic-Indic digit to ASCII by its offset from '٠', leaving other characters as
    // they are.
    val latin = s.trim().map { c -> if (c in '٠'..'٩') ('0' + (c - '٠')) else c }.joinToString("")
    // Strips ASCII commas, the Arabic thousands separator and spaces, then turns the Arabic
    // decimal separator into a dot, so "١٬٢٣٤٫٥" becomes 1234.5. Empty or non-numeric text gives
    // null.
    return latin
        .replace(",", "")
        .replace("٬", "")
        .replace(" ", "")
        .replace("٫", ".")
        .toDoubleOrNull()
}

// ---------- المنطقة الزمنية و التواريخ ----------

val Cairo: ZoneId = ZoneId.of("Africa/Cairo")

/**
 * Month and weekday names come from this locale. Every public date helper sends its formatted
 * output through latin, so any digits come out ASCII.
 */
private val ar = Locale.forLanguageTag("ar-EG")
private val dayFmt = DateTimeFormatter.ofPattern("EEEE، d MMMM", ar)
private val dateFmt = DateTimeFormatter.ofPattern("d MMMM", ar)
private val dateYearFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", ar)
/**
 * "h" is the hour from 1 to 12 without padding, and "a" is the locale's AM/PM marker.
 */
private val timeFmt = DateTimeFormatter.ofPattern("h:mm a", ar)

/** عدد بالصيغة العربية: لا عودة / عودة / عودتين / 3 عودات. */
fun count(n: Int, one: String, two: String, few: String, many: String = few): String = when {
    // Cases are tested in order. 0 puts the few form after a negation, 1 and 2 return the singular
    // and dual words with no number, 3 to 10 put the number before few, and 11 and up use many,
    // which defaults to few. count(5, …) gives "5 " plus few. A negative n also lands in the n <=
    // 10 branch.
    n == 0 -> "لا $few"
    n == 1 -> one
    n == 2 -> two
    n <= 10 -> "$n $few"
    else -> "$n $many"
}

/**
 * Adds each digit's offset to '0', so '٣' minus '٠' is 3 and gives '3'.
 */
private fun latin(s: String): String =
    s.map { c -> if (c in '٠'..'٩') ('0' + (c - '٠')) else c }.joinToString("")

/** يقبل تاريخًا صرفًا أو زمنًا كاملًا بإزاحة توقيت. */
fun parseInstant(v: String): ZonedDateTime? = runCatching {
    // Input of up to ten characters is read as a bare ISO date at the start of that day in Cairo.
    val clean = if (v.length <= 10) {
        LocalDate.parse(v).atStartOfDay(Cairo)
    } else {
        // Accepts timestamps that use a space between date and time by switching it to the ISO
        // "T".
        val iso = v.replace(" ", "T")
        // OffsetDateTime.parse needs "+HH:MM", so an hour-only offset such as "+03" gets ":00"
        // appended. Text without any offset throws, and runCatching turns every parse failure into
        // null.
        OffsetDateTime.parse(if (Regex("[+-]\\d\\d$").containsMatchIn(iso)) "$iso:00" else iso)
            .atZoneSameInstant(Cairo)
    }
    clean
}.getOrNull()

/** تاريخ اليوم بالعربية، مع أرقام إنجليزية. */
fun todayLabel(): String = latin(ZonedDateTime.now(Cairo).format(dayFmt))

/** "12 يونيو". */
fun shortDate(v: String?): String =
    v?.let { parseInstant(it)?.format(dateFmt) }?.let(::latin).orEmpty()

/** "12 يونيو 2026". */
fun longDate(v: String?): String =
    v?.let { parseInstant(it)?.format(dateYearFmt) }?.let(::latin).orEmpty()

/** "3:45 م". */
fun clock(v: String?): String =
    v?.let { parseInstant(it)?.format(timeFmt) }?.let(::latin).orEmpty()

/** "منذ 5 دقائق" / "منذ ساعتين" / "أمس"، بتوقيت القاهرة. */
fun ago(v: String?): String {
    // Null or unparsable input gives an empty string.
    val entered = v?.let { parseInstant(it) } ?: return ""
    val now = ZonedDateTime.now(Cairo)
    val minutes = ChronoUnit.MINUTES.between(entered, now)
    // A time in the future gives a negative count and also lands here.
    if (minutes < 1) return "الآن"
    // 1 and 2 minutes have their own words, 3 to 10 use the plural, and 11 to 59 use the singular
    // noun after the number.
    if (minutes < 60) return when (minutes) {
        1L -> "منذ دقيقة"
        2L -> "منذ دقيقتين"
        in 3..10 -> "منذ $minutes دقائق"
        else -> "منذ $minutes دقيقة"
    }
    // Counts calendar days between Cairo dates, not 24-hour spans. So an entry at 23:00 seen at
    // 01:00 is two hours old yet shows as yesterday.
    val days = ChronoUnit.DAYS.between(entered.toLocalDate(), now.toLocalDate())
    return when {
        // Same-day entries show one hour for 60 to 119 minutes, two hours for 120 to 179, and
        // "today" after that.
        days <= 0L -> if (minutes < 180) if (minutes < 120) "منذ ساعة" else "منذ ساعتين" else "اليوم"
        days == 1L -> "أمس"
        days == 2L -> "منذ يومين"
        // Anything older than ten days falls back to shortDate, which parses v again.
        days in 3..10 -> "منذ $days أيام"
        else -> shortDate(v)
    }
}

/** العمر بالمللي ثانية منذ الوقت المعطى، أو 0 إن تعذّرت قراءته. */
fun ageMillis(v: String?): Long {
    // An unparsable value gives 0, the same as something just created, and a future time gives a
    // negative age.
    val entered = v?.let { parseInstant(it) } ?: return 0L
    return Instant.now().toEpochMilli() - entered.toInstant().toEpochMilli()
}

/** حرف الأفاتار: أول حرف بعد أي لقب. */
fun initial(name: String?): String {
    // Removes one leading title, meaning one of three letters followed by a dot and any spaces,
    // then trims. Trimming happens after the replace, so leading spaces keep the title from
    // matching. take(1) returns one UTF-16 char, and an empty result becomes "؟".
    val clean = (name ?: "").replace(Regex("^(م|أ|د)\\.\\s*"), "").trim()
    return clean.take(1).ifEmpty { "؟" }
}

// ---------- البريد، إخفاؤه، و الأرقام ----------

private val EMAIL_RE = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+\$")

/** يوحّد حالة الأحرف. يُعيد null لإيميل لا يشبه البريد الإلكتروني. */
fun normalizeEmail(input: String): String? {
    // The whole address is lowercased, the local part included.
    val email = input.trim().lowercase()

    return email.takeIf { it.matches(EMAIL_RE) }
}

/** يُظهر حرفين و يخفي الباقي قبل @. */
fun maskedEmail(email: String?): String {
    if (email.isNullOrEmpty()) return ""
    // Text without an @ is returned unmasked.
    val at = email.indexOf('@').takeIf { it >= 0 } ?: return email
    val local = email.substring(0, at)
    val domain = email.substring(at)
    val hidden = "•".repeat((local.length - 2).coerceIn(3, 6))
    val shown = local.take(2)
    return "$shown$hidden$domain"
}

/** يُنظّف الرقم: يوحّد الأرقام ويحذف بادئة 00. يُعيد null لرقم غير صالح. */
fun normalizePhone(input: String): String? {
    // Only digits survive, after Arabic-Indic digits are converted, so "+", spaces and dashes are
    // dropped.
    val digits = latin(input).filter { it.isDigit() }
    var cleaned = if (digits.startsWith("00")) digits.drop(2) else digits
    // أرقام المحمول المصرية تُحفظ بمفتاح الدولة 20
    if (cleaned.length == 11 && cleaned.startsWith("01")) cleaned = "2$cleaned"
    // A 10-digit number starting with 1, with the leading 0 left off, gets the full 20 prefix.
    if (cleaned.length == 10 && cleaned.startsWith("1")) cleaned = "20$cleaned"
    // Anything outside 8..15 digits after these steps gives null.
    return cleaned.takeIf { it.length in 8..15 }
}

/** يعرض الرقم مقسّمًا إن كان مصريًّا، وإلا فبإضافة + قبله. */
fun displayPhone(digits: String?): String {
    if (digits.isNullOrEmpty()) return ""
    // Only a 12-digit value starting with 20 has its 10 local digits split 3-3-4. Every other
    // value is shown as "+" and the digits.
    if (digits.startsWith("20") && digits.length == 12) {
        // رقم مصري: +20 XXX XXX XXXX
        val local = digits.drop(2)
        return "+20 ${local.take(3)} ${local.substring(3, 6)} ${local.drop(6)}"
    }
    return "+$digits"
}

/** يُظهر أول 3 أرقام وآخر 4 ويخفي الباقي. */
fun maskedPhone(digits: String?): String {
    if (digits.isNullOrEmpty()) return ""
    // Any value starting with 20 is treated as Egyptian here, whatever its length. Three leading
    // local digits and the last four are shown around a fixed "***".
    val egyptian = digits.startsWith("20")
    val local = if (egyptian) digits.drop(2) else digits
    return "${if (egyptian) "+20 " else "+"}${local.take(3)} *** ${local.takeLast(4)}"
}

// ---------- تفسير الأخطاء ----------

/** يميّز عطل الشبكة عن رد خاطئ من الخادم. */
fun Throwable.isNetworkError(): Boolean = this is IOException
    || this is HttpRequestException
    || this is HttpRequestTimeoutException
    || cause is IOException

/**
 * يحوّل الخطأ إلى رسالة عربية: عطل الشبكة، ثم أطول مفتاح معروف يظهر في نص الخطأ،
 * ثم أخطاء الدخول، وإلا فرسالة عامة.
 */
fun Throwable.errorText(): String {
    // The network check comes first, so no server text is shown when the request never got
    // through.
    if (isNetworkError()) return OFFLINE_TEXT
    // For a RestException both the error code and the description are searched, so a key found in
    // either one matches.
    val probe = when (this) {
        is RestException -> "$error ${description.orEmpty()}"
        else -> message.orEmpty()
    }
    // Longest key first, because keys overlap. "client_email_required" contains "email_required"
    // and "project_not_found" contains "not_found", so a shorter key could win and show a more
    // generic message.
    val coded = messages.keys
        .sortedByDescending { it.length }
        .firstOrNull { probe.contains(it) }
    if (coded != null) return messages.getValue(coded)
    // The authError heuristics apply only when no known key matched.
    if (this is AuthRestException) return authError(probe)
    return "حدث خطأ غير متوقع. حاول مرة أخرى."
}

/** أخطاء التحقق بالبريد. لا يُعرض نص Supabase الإنجليزي مطلقًا. */
fun authError(raw: String): String {
    // Checks run in order, so text that mentions both "rate" and "invalid" gets the wait-a-minute
    // message.
    val text = raw.lowercase()
    return when {
        "rate" in text || "seconds" in text ->
            "طلبت رموزًا كثيرة. انتظر دقيقة ثم حاول مرة أخرى."
        "expired" in text || "invalid" in text ->
            "الرمز غير صحيح أو انتهت صلاحيته. اطلب رمزًا جديدًا."
        "sms" in text || "email" in text || "smtp" in text
            || "provider" in text || "hook" in text ->
            "تعذّر إرسال الإيميل الآن. حاول بعد قليل."
        else -> "تعذّر إكمال الطلب. حاول مرة أخرى."
    }
}

/** رسائل عربية لمفاتيح أخطاء الخادم. */
private val messages: Map<String, String> = mapOf(
    "not_signed_in" to "انتهت الجلسة. سجّل الدخول مرة أخرى.",
    "not_allowed" to "ليست لديك صلاحية لهذا الإجراء.",
    "email_required" to "الإيميل مطلوب.",
    "invalid_email" to "الإيميل غير صحيح. اكتبه بالشكل name@example.com.",
    "email_taken" to "هذا الإيميل مضاف إلى فريق المكتب بالفعل.",
    "client_email_required" to "إيميل العميل مطلوب ليرى حسابه.",
    "client_email_is_team" to "إيميل العميل مسجّل لعضو في الفريق.",
    "phone_required" to "رقم الجوال مطلوب.",
    "invalid_phone" to "رقم الجوال غير صحيح. اكتبه بالشكل 01XXXXXXXXX.",
    "office_name_required" to "اكتب اسم المكتب.",
    "name_required" to "اكتب الاسم.",
    "phone_taken" to "هذا الرقم مضاف إلى فريق المكتب بالفعل.",
    "invalid_role" to "اختر دورًا صحيحًا.",
    "code_not_found" to "الكود غير صحيح، أو غيّره صاحب المكتب. اطلب منه الكود الجديد.",
    "membership_disabled" to "حسابك في هذا المكتب موقوف. تواصل مع صاحب المكتب.",
    "invite_not_found" to "لم نجد هذه الدعوة، أو لم تعد صالحة.",
    "invite_expired" to "انتهت صلاحية الدعوة. اطلب من صاحب المكتب إرسالها مرة أخرى.",
    "not_invited" to "هذا الشخص ليس بانتظار قبول دعوة.",
    "cannot_change_owner" to "لا يمكن تغيير صاحب المكتب.",
    "not_joined" to "لم ينضم هذا الشخص بعد.",
    "project_name_required" to "اكتب اسم المشروع.",
    "client_name_required" to "اكتب اسم العميل.",
    "client_phone_required" to "رقم جوال العميل مطلوب ليرى حسابه.",
    "client_phone_is_team" to "رقم العميل مسجّل لعضو في الفريق.",
    "invalid_percent" to "نسبة الإشراف بين 0 و100.",
    "invalid_fee" to "اكتب مبلغ أتعاب الإشراف.",
    "invalid_dates" to "تاريخ التسليم قبل تاريخ البدء.",
    "item_name_required" to "اكتب اسم البند.",
    "invalid_amount" to "اكتب مبلغًا صحيحًا أكبر من صفر.",
    "invalid_recipient" to "لا يمكن صرف عهدة لهذا الشخص.",
    "recipient_not_active" to "لم ينضم هذا الشخص إلى المكتب بعد.",
    "cannot_give_self" to "لا يمكنك صرف عهدة لنفسك.",
    "wrong_status" to "تغيّرت حالة هذا العنصر. حدّث الصفحة.",
    "note_required" to "اكتب ما حدث في ملاحظة.",
    "kind_required" to "اختر نوع المصروف.",
    "description_required" to "اكتب بيان المصروف.",
    "project_not_found" to "اختر مشروعًا.",
    "project_closed" to "المشروع مغلق ولا يقبل مصروفات.",
    "not_on_project" to "لست ضمن فريق هذا المشروع.",
    "item_not_found" to "البند غير موجود في هذا المشروع.",
    "worker_not_found" to "الحرفي غير موجود.",
    "worker_required" to "اختر الحرفي لمصروف الأجور.",
    "overage_mode_required" to "المبلغ أكبر من المتبقي معك. حدّد كيف دُفع الفرق.",
    "over_accountant_limit" to "المبلغ أعلى من حد المحاسب. أرسله إلى صاحب المكتب.",
    "waiting_for_owner" to "هذا المصروف بانتظار موافقة صاحب المكتب.",
    "cannot_review_own" to "لا يمكنك مراجعة مصروفك.",
    "reason_required" to "اختر سبب الرفض.",
    "invalid_action" to "إجراء غير معروف.",
    "not_found" to "لم نجد هذا العنصر.",
    "receipt_too_large" to "حجم الملف أكبر من 10 ميجابايت.",
    "receipt_type" to "الملف يجب أن يكون صورة أو PDF.",
    "upload_failed" to "تعذّر رفع صورة الإيصال. حاول مرة أخرى.",
    "plan_limit" to "وصلت لحد المشاريع الجارية في باقة مكتبك.",
    "delete_failed" to "تعذّر حذف الحساب الآن. حاول مرة أخرى بعد قليل.",
)
