/*
 * Gives the custody data that Repo.custodyOf returns for one member.
 */
package com.seltatra.app.data

suspend fun statementPos(memberId: String) =
    Repo.custodyOf(memberId)
