/*
 * Lists up to 40 office grants that are awaiting confirmation, confirmed or disputed.
 */
package com.seltatra.app.data

suspend fun treasuryGrants(officeId: String) =
    Repo.grants({ eq("office_id", officeId); isIn("status", listOf("awaiting_confirm", "confirmed", "disputed")) }, limit = 40)
