/*
 * Runs a user's suspending call in the given scope, exposing busy and error as Compose state and
 * reporting the outcome through the Toaster.
 */
package com.seltatra.app.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seltatra.app.data.AppSession
import com.seltatra.app.ui.errorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A user-initiated call — shows loading, toasts success / error. */
class Action(private val scope: CoroutineScope, private val toast: Toaster) {
  var busy by mutableStateOf(false)
  var error: String? by mutableStateOf(null)

  fun run(ok: String? = null, onDone: suspend () -> Unit = {}, block: suspend () -> Unit) {
    // A call made while busy is dropped, not queued.
    if (busy) return
    scope.launch {
      busy = true
      error = null
      try {
        block()
        // Only reached after block succeeds, before the success toast and onDone.
        AppSession.changed()
        ok?.let { toast.show(it) }
        onDone()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        error = e.errorText()
        toast.show(e.errorText())
      } finally {
        // Cleared on success, failure and cancellation alike.
        busy = false
      }
    }
  }
}
