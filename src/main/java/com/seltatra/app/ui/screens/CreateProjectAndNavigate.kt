/*
 * Saves the new-project form as a project in the current office, then opens that project. Name,
 * address and client name are trimmed, a blank address becomes null, and amounts go through
 * parseAmount.
 */
package com.seltatra.app.ui.screens

import androidx.compose.runtime.MutableState

import com.seltatra.app.data.Repo
import com.seltatra.app.ui.Ctx
import com.seltatra.app.ui.parseAmount

internal suspend fun createProjectAndNavigate(
    ctx: Ctx,
    phone: String,
    allItems: List<String>,
    email: String,
    name: MutableState<String>,
    address: MutableState<String>,
    clientName: MutableState<String>,
    canView: MutableState<Boolean>,
    start: MutableState<String>,
    end: MutableState<String>,
    contract: MutableState<String>,
    percent: MutableState<String>,
    fee: MutableState<String>,
    low: MutableState<String>,
    manager: MutableState<String>,
    members: MutableState<Set<String>>,
) {
    // Only the contract's own amount is parsed: "percent" sends the fee as null, "fixed" sends the
    // percent as null, and any other value nulls both.
    val id = Repo.createProject(
        ctx.office.id,
        name.value.trim(),
        address.value.trim().ifEmpty { null },
        clientName.value.trim(),
        phone,
        canView.value,
        start.value,
        end.value,
        contract.value,
        if (contract.value == "percent")
            parseAmount(percent.value) else null,
        if (contract.value == "fixed")
            parseAmount(fee.value) else null,
        parseAmount(low.value),
        allItems,
        manager.value,
        members.value.toList(),
        email
    )
    // Removing "project-new" inclusively keeps Back from returning to the form.
    ctx.nav.navigate("project/$id") {
        popUpTo("project-new") { inclusive = true }
    }
}
