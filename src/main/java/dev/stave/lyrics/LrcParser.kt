package dev.stave.lyrics

/**
 * Parses LRC text into timed lines, sorted by start time. Tag lines such as `[ar:...]`,
 * `[ti:...]` or `[offset:...]` carry no timestamp and are skipped, as are lines without one.
 * A line may begin with several stamps (`[00:12.00][01:30.50]Chorus`): each gives its own
 * line with the same text. Stamps read `[mm:ss]`, `[mm:ss.xx]` (hundredths) or `[mm:ss.xxx]`
 * (milliseconds).
 */
object LrcParser {
    private val STAMP = Regex("""\[(\d+):(\d{1,2})(?:\.(\d{1,3}))?]""")

    fun parse(text: String): List<LrcLine> {
        val out = ArrayList<LrcLine>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            var pos = 0
            val starts = ArrayList<Long>()
            while (true) {
                val m = STAMP.matchAt(line, pos) ?: break
                val (min, sec, frac) = m.destructured
                // ".5" is 500 ms, ".45" is 450 ms, ".456" is 456 ms.
                val fracMs = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').toLong()
                starts += min.toLong() * 60_000 + sec.toLong() * 1_000 + fracMs
                pos = m.range.last + 1
            }
            if (starts.isEmpty()) continue
            val lyric = line.substring(pos).trim()
            for (ms in starts) out += LrcLine.at(ms, lyric)
        }
        // sortedBy is stable: lines with the same stamp keep their order in the file.
        return out.sortedBy { it.start }
    }
}
