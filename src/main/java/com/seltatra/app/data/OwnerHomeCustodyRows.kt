package com.seltatra.app.data

/** Custody rows of the office. */
suspend fun ownerHomeCustodyRows(office: Office): List<CustodyRow> =
    Repo.custodyRows(office.id)
