/*
 * Reduces an (obs, live) pair to a single emitted flag.
 */
package dev.stave.ui.nowplaying

import kotlinx.coroutines.delay

private suspend fun emitObservedSessionLive(
  pair: Pair<Boolean, Boolean>,
  emit: suspend (Boolean) -> Unit,
) {
  val (obs, live) = pair
  if (!obs) {
    emit(false)
  } else {
    if (live) {
      emit(true)
    } else {
      // When obs is true but live is false, it waits 20 seconds before emitting false, and
      // cancellation during this wait skips the emit.
      delay(20_000)
      emit(false)
    }
  }
}
