package dev.stave.ui.nowplaying

import kotlinx.coroutines.delay

/**
 * Counts [minutes] down by one per minute, publishing each remaining value, then stops
 * the cast when observing one (the local renderer otherwise) and clears the countdown.
 */
internal suspend fun NowPlayingViewModel.runSleepTimer(minutes: Int) {
    var remaining = minutes
    // Zero or negative minutes skip the wait and stop playback at once; 3 publishes 2, 1, 0.
    while (remaining > 0) {
        delay(60_000L)
        remaining--
        _sleepTimerMinutesLeft.value = remaining
    }
    if (rawCast.observing.value) rawCast.stop() else renderer.stop()
    _sleepTimerMinutesLeft.value = null
}
