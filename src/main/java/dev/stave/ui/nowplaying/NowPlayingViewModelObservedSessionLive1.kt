package dev.stave.ui.nowplaying

/**
 * First element is obs, second is live; observedSessionLive2 destructures them in that order.
 */
private fun observedSessionLive1(
  obs: Boolean,
  live: Boolean,
): Pair<Boolean, Boolean> = obs to live
