/*
 * Cancels the custody with the given id by suspending on Repo.cancelCustody.
 */
package com.seltatra.app.ui.screens

import com.seltatra.app.data.Repo

/** إلغاء عهدة. */
internal suspend fun cancelCustody(id: String) {
    Repo.cancelCustody(id)
}
