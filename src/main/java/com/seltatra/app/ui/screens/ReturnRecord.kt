/*
 * Records a returned custody amount v for the member behind the given CustodyRow in the current
 * office, using Repo.recordReturn.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.CustodyRow
import com.seltatra.app.data.PayMethod
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.Ctx

internal suspend fun returnRecord(
    ctx: Ctx,
    pos: CustodyRow,
    v: Double,
    method: MutableState<PayMethod>,
    note: MutableState<String>,
) {
    // A note that is blank after trimming is passed as null.
    Repo.recordReturn(
        ctx.office.id, pos.membershipId, v,
        method.value, note.value.trim().ifEmpty { null },
    )
}
