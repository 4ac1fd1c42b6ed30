package com.seltatra.app.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seltatra.app.ui.errorText
import com.seltatra.app.ui.isNetworkError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A screen-level data load. `error` is null or the error text of the last
 * failure; `offline` tells whether that failure was a network error;
 * `load()` re-fetches and keeps any prior data on failure.
 */
class Loader<D>(
  private val scope: CoroutineScope,
  private val fetch: suspend () -> D,
) {
  var data: D? by mutableStateOf(null)
  var error: String? by mutableStateOf(null)
  var offline by mutableStateOf(false)
  var loading by mutableStateOf(false)
  var refreshing by mutableStateOf(false)

  fun load(pull: Boolean = false) {
    scope.launch {
      loading = true
      // refreshing is true only for pull-to-refresh loads; loading is true for every load.
      refreshing = pull
      try {
        // data is replaced only on success, so a failed reload leaves the previous data alongside
        // the error.
        data = fetch()
        error = null
        offline = false
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A failure sets offline and error together; the next success clears both.
        offline = e.isNetworkError()
        error = e.errorText()
      } finally {
        loading = false
        refreshing = false
      }
    }
  }
}
