/*
 * Returns the office's audit rows by passing its id and 8 to Repo.auditLog.
 */
package com.seltatra.app.data

suspend fun ownerHomeAuditRows(office: Office): List<AuditRow> =
    Repo.auditLog(office.id, 8)
