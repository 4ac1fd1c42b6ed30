package com.seltatra.app.data

import java.time.Instant
import java.time.OffsetDateTime

/** PostgREST `select` strings with the embedded relations. */
const val EXPENSE_SELECT =
    "*, project:projects(name), item:project_items(name), worker:workers(full_name, trade), " +
        "spender:memberships!expenses_spender_id_fkey(full_name, role), " +
        "forwarder:memberships!expenses_forwarded_by_fkey(full_name), " +
        "reviewer:memberships!expenses_reviewed_by_fkey(full_name)"

/**
 * The !fkey hints pick which of the two foreign keys to memberships each embed follows.
 */
const val GRANT_SELECT =
    "*, member:memberships!custody_grants_membership_id_fkey(full_name, role), " +
        "giver:memberships!custody_grants_given_by_fkey(full_name)"

/** Subscription plan as it applies right now: a paid plan counts only while its
 *  end date parses and lies in the future, otherwise the office is on "free". */
fun Office.effectivePlan(): String {
    // A paid plan with no end date counts as "free".
    if (plan == "free" || planUntil == null) return "free"
    // An unparsable planUntil gives "free" rather than throwing.
    val until = runCatching { OffsetDateTime.parse(planUntil).toInstant() }.getOrNull()
        ?: return "free"
    // An end date equal to now already counts as "free".
    return if (until.isAfter(Instant.now())) plan else "free"
}

/** Maps Arabic-Indic digits (U+0660..U+0669) to ASCII digits; other characters pass through. */
private fun asciiDigit(c: Char): Char = if (c.code in 0x0660..0x0669) c - (0x0660 - '0'.code) else c

/** Canonical join code: uppercase, no spaces, alphabet { A-Z 0-9 }. */
fun cleanJoinCode(c: String): String =
    c.uppercase().map(::asciiDigit).filter { ch -> (ch in 'A'..'Z') || (ch in '0'..'9') }.joinToString("")

/** Normalize for display/typing while preserving an existing separator. */
fun typedJoinCode(c: String): String =
    c.uppercase().map(::asciiDigit)
        .filter { ch -> (ch in 'A'..'Z') || (ch in '0'..'9') || ch == '-' }
        .joinToString("").take(9)

/** Render the canonical code with a dash after the first four characters. */
fun showJoinCode(c: String): String {
    // Cleaning first drops existing dashes, so "ABCD-1234" stays "ABCD-1234" instead of gaining a
    // second dash.
    val clean = cleanJoinCode(c)
    // "abcd1234" gives "ABCD-1234"; four characters or fewer get no dash.
    return if (clean.length > 4) clean.take(4) + "-" + clean.drop(4) else clean
}
