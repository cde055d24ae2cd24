/*
 * Advances the shared playback position locally between status reports, one second per tick, and
 * exits once the observer's client is no longer c.
 */
package dev.stave.cast.raw

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** 1s local position tick - never while frozen / zombie / silence-declared. */
internal suspend fun RawCastObserver.updatePositionLoop(c: RawCastClient) {
    while (true) {
        delay(1_000)
        if (client !== c) break
        if (positionFrozen || zombieDeclared || silenceDeclared) continue
        // Capped at duration, so 179.5s of 180s becomes 180s; a zero duration leaves the position
        // unchanged.
        _playbackState.update { s ->
            if (s.isPlaying && s.duration > Duration.ZERO) s.copy(position = (s.position + 1.seconds).coerceAtMost(s.duration)) else s
        }
    }
}
