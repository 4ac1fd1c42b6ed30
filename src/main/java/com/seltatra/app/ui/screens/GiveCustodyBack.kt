/*
 * Goes back by calling back() on the supplied Ctx and nothing else.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.ui.Ctx

/** زرّ رجوع. */
internal fun giveCustodyBack(ctx: Ctx) {
    ctx.back()
}
