package com.seltatra.app.data

/** แถวเงินทดรองของสำนักงาน */
internal suspend fun officeCustodyRows(officeId: String): List<CustodyRow> = Repo.custodyRows(officeId)
