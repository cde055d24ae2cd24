package dev.stave.lyrics

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** One timed lyric line: [text] is shown from [start] on. */
data class LrcLine(val start: Duration, val text: String) {
    companion object {
        fun at(ms: Long, text: String): LrcLine = LrcLine(ms.milliseconds, text)
    }
}
