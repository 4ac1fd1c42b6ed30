/*
 * Pays out a custody of amount v to the selected member of the current office through
 * Repo.giveCustody. It then shows a toast chosen from the status of the returned record.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState
import com.seltatra.app.data.CustodyStatus
import com.seltatra.app.data.PayMethod
import com.seltatra.app.data.Repo
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.kit.Toaster
import com.seltatra.app.ui.money

internal suspend fun giveCustodyRecord(
    ctx: Ctx,
    v: Double,
    toast: Toaster,
    member: MutableState<String?>,
    method: MutableState<PayMethod>,
    purpose: MutableState<String>,
) {
    // member.value must already be set, because the !! throws when no member is picked. A purpose
    // that is blank after trimming is sent as null.
    val r = Repo.giveCustody(
        ctx.office.id,
        member.value!!,
        v,
        method.value,
        purpose.value.trim().ifEmpty { null },
    )
    // The AwaitingApproval text cites the office custodyLimit formatted by money(). Every other
    // status gets the text telling the recipient to confirm.
    toast.show(
        if (r.status == CustodyStatus.AwaitingApproval)
            "العهدة أعلى من حد ${money(ctx.office.custodyLimit)} للشخص، فأُرسلت إلى صاحب المكتب للموافقة."
        else
            "صُرفت العهدة. يصل المستلم إشعار ليؤكد استلامها."
    )
}
