package dev.stave.ui.nowplaying

/** Observing and not live. */
internal fun isWaitedLong(obs: Boolean, live: Boolean): Boolean = obs && !live
