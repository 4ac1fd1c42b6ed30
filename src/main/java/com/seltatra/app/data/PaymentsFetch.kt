/*
 * Loads an office's client payments, each with its linked project's name, as PaymentRow objects.
 */
package com.seltatra.app.data

import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

internal suspend fun paymentsFetch(officeId: String) =
    Repo.db.from("client_payments").select(Columns.raw("id, amount, method, paid_on, created_at, project:projects(name)")) {
        filter { eq("office_id", officeId) }
        // Sorting newest payment date first means the limit keeps the latest forty.
        order("paid_on", order = Order.DESCENDING); limit(40)
    }.decodeList<PaymentRow>()
