package dev.stave.ui.nowplaying

/**
 * First element is obs, second is live; emitObservedSessionLive destructures them in that order.
 */
private fun observedSessionLivePair(
  obs: Boolean,
  live: Boolean,
): Pair<Boolean, Boolean> = obs to live
