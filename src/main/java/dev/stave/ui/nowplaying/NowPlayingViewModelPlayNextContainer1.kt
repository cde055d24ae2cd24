package dev.stave.ui.nowplaying

/**
 * Runs the action once and suspends until it finishes; exceptions propagate.
 */
private suspend fun playNextContainer1(action: suspend () -> Unit) {
  action()
}
