package dev.stave.ui.nowplaying

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Emits `false`, then `true` once [waiting] has held for 20 seconds. */
internal suspend fun FlowCollector<Boolean>.emitWaitedLong(waiting: Boolean) {
    // False goes out first, clearing any earlier true before the delay.
    emit(false)
    if (!waiting) return
    delay(20_000L)
    emit(true)
}
