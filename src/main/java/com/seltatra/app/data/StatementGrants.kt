/*
 * Fetches the grants tied to one membership by matching membership_id.
 */
package com.seltatra.app.data

suspend fun statementGrants(memberId: String) =
    Repo.grants(
        block = { eq("membership_id", memberId) }
    )
