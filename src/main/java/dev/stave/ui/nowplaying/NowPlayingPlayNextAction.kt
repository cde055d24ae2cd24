/*
 * Runs the given suspending action once, inside the caller's coroutine.
 */
package dev.stave.ui.nowplaying

private suspend fun runPlayNextAction(action: suspend () -> Unit) {
  action()
}
