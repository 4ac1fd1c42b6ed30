/*
 * Leaves the screen by calling ctx.back(); no Repo call is made, so nothing is saved.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.ui.Ctx

internal suspend fun addMemberGoBack(ctx: Ctx) {
    ctx.back()
}
