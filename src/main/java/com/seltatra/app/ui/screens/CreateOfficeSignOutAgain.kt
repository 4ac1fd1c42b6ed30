package com.seltatra.app.ui.screens

import com.seltatra.app.data.AppSession

// Чыгуу
internal suspend fun createOfficeSignOutAgain() =
    AppSession.signOut()
