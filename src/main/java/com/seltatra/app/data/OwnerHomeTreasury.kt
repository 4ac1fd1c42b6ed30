package com.seltatra.app.data

/** Treasury of the office. */
suspend fun ownerHomeTreasury(office: Office): Treasury? =
    Repo.treasury(office.id)
