/*
 * Checks that LrcParser reads each time-stamp form, drops tag and unstamped lines, and sorts the
 * result by time.
 */
package dev.stave.lyrics

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds

class LrcParserTest {
    @Test
    fun `reads each stamp form, skips tags and sorts by time`() {
        val lines = LrcParser.parse(
            """
            [ar:Someone]
            [ti:A Song]
            [offset:+200]
            [00:05.5]half
            [00:01]plain
            [00:02.25][01:00.125]twice
            no stamp at all
            [00:03.456]millis
            """.trimIndent(),
        )
        // "[00:05.5]" gives 5500 ms and "[01:00.125]" gives 60125 ms. A line with two stamps gives
        // two entries. The offset tag leaves the times as written.
        assertEquals(
            listOf(
                1_000L to "plain",
                2_250L to "twice",
                3_456L to "millis",
                5_500L to "half",
                60_125L to "twice",
            ).map { (ms, text) -> LrcLine(ms.milliseconds, text) },
            lines,
        )
    }
}
