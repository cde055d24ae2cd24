package dev.stave.playlist

import dev.stave.domain.model.DidlItem
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Extended M3U read/write for the queue.
 *
 *  - **Export** ([encode]) writes an `#EXTINF:<secs>,Artist - Title` line per track, an `#EXTIMG:`
 *    line for tracks that have art, plus `#EXTALB:`/`#EXTYEAR:`/`#EXTTRACK:` for album / date /
 *    track-number. Tracks with an unsafe resource URL are dropped so a stray newline can't turn the
 *    payload into an arbitrary line in the M3U.
 *  - **Import** ([decode]) parses the extended form *and* degrades gracefully on a bare list of URLs
 *    (title from the URL file name, no duration).
 *
 * Pure logic apart from [write], no Android types.
 */
object M3uFormat {

    /** Control/line-separator chars that would let a field inject an extra M3U line. */
    private val CONTROL = Regex("[\\u0000-\\u0008\\u000A-\\u001F\\u007F-\\u009F\\u2028\\u2029]+")

    /**
     * Each run of control or line-separator characters becomes one space before trimming, so
     * "A\r\nB" becomes "A B". Tab is outside CONTROL and is kept.
     */
    private fun clean(s: String): String = s.replace(CONTROL, " ").trim()

    /** A resource URL is safe to write only if it is a single non-blank line. */
    private fun isSafeUrl(url: String): Boolean = url.isNotBlank() && !CONTROL.containsMatchIn(url)

    /**
     * Encodes [tracks] as an extended M3U (pure; no IO). Header + one record per track:
     * `#EXTINF:<secs>,Artist - Title`, then an `#EXTIMG:` line only if the track has cover art,
     * then album / year / track-number lines if present, then the resource URL. Tracks with an
     * unusable URL are skipped entirely, and all metadata fields are single-lined so a field can't
     * break the extended-M3U record structure.
     */
    fun encode(tracks: List<DidlItem.Track>): String = buildString {
        appendLine("#EXTM3U")
        for (t in tracks) {
            if (!isSafeUrl(t.resourceUrl)) continue
            // -1 marks an unknown length. decode keeps only positive durations, so this
            // round-trips to no duration.
            val secs = t.duration?.inWholeSeconds ?: -1
            val display = listOfNotNull(t.artist ?: t.albumArtist, t.title)
                .map(::clean).filter(String::isNotBlank).joinToString(" - ").ifBlank { clean(t.title) }
            append("#EXTINF:").append(secs).append(',').append(display).append('\n')
            t.albumArtUri?.takeIf(::isSafeUrl)?.let { art -> append("#EXTIMG:").append(art.trim()).append('\n') }
            // The metadata fields are CONTROL-cleaned like the title so a literal newline can't forge
            // a stray M3U line.
            t.album?.let { a -> clean(a).takeIf(String::isNotBlank)?.let { append("#EXTALB:").append(it).append('\n') } }
            t.date?.let { d -> clean(d).takeIf(String::isNotBlank)?.let { append("#EXTYEAR:").append(it).append('\n') } }
            t.trackNumber?.takeIf { it > 0 }?.let { n -> append("#EXTTRACK:").append(n).append('\n') }
            // The URL must be the last line of a record, because decode builds the track when it
            // reaches a non-'#' line and applies only the tags seen before it.
            append(t.resourceUrl.trim()).append('\n')
        }
    }

    /** Encodes and writes to [destination] off the main thread; false if there was nothing to write or the write failed. */
    suspend fun write(destination: File, tracks: List<DidlItem.Track>): Boolean = withContext(Dispatchers.IO) {
        // An empty queue returns false without touching the destination file.
        if (tracks.isEmpty()) return@withContext false
        try { destination.writeText(encode(tracks)); true } catch (_: IOException) { false } catch (_: SecurityException) { false }
    }

    /**
     * Decodes M3U [lines] (in source order) into synthetic [DidlItem.Track]s. Handles `#EXTINF`
     * (`Artist - Title` or bare title), `#EXTIMG:` cover art, `#EXTALB:`, `#EXTYEAR:` and
     * `#EXTTRACK:` (applied to the next entry), a `#EXTM3U` header, other `#` tags and blank lines
     * (ignored); a bare non-comment line is treated as a resource URL (title from the URL file name
     * when no `#EXTINF` title is pending).
     */
    fun decode(lines: List<String>): List<DidlItem.Track> {
        val out = mutableListOf<DidlItem.Track>()
        var pendingTitle: String? = null
        var pendingArtist: String? = null
        var pendingDuration: Duration? = null
        var pendingArt: String? = null
        var pendingAlbum: String? = null   // #EXTALB: album metadata
        var pendingDate: String? = null    // #EXTYEAR: date/year metadata
        var pendingTrackNumber: Int? = null  // #EXTTRACK: track-number metadata
        for (raw in lines) {
            val line = raw.trim()
            when {
                line.isBlank() || line.equals("#EXTM3U", true) -> Unit
                line.startsWith("#EXTINF:", true) -> {
                    val body = line.substring("#EXTINF:".length)
                    val comma = body.indexOf(',')
                    val secsPart = if (comma >= 0) body.substring(0, comma) else body
                    val title = if (comma >= 0) body.substring(comma + 1) else ""
                    // Fractional seconds are accepted, so "12.5" gives 12.5 s. Zero, negative or
                    // unparsable values give no duration.
                    pendingDuration = secsPart.trim().toDoubleOrNull()?.takeIf { it > 0 }?.toDuration(DurationUnit.SECONDS)
                    val dash = title.indexOf(" - ")   // "Artist - Title"
                    // The split is on the first " - ", so "A - B - C" gives artist "A" and title
                    // "B - C". Requiring dash > 0 means a leading " - " is not split.
                    if (dash > 0) { pendingArtist = title.substring(0, dash).trim().ifBlank { null }; pendingTitle = title.substring(dash + 3).trim().ifBlank { null } }
                    else { pendingArtist = null; pendingTitle = title.trim().ifBlank { null } }
                }
                line.startsWith("#EXTIMG:", true) -> pendingArt = line.substring("#EXTIMG:".length).trim().ifBlank { null }
                line.startsWith("#EXTALB:", true) -> pendingAlbum = line.substring("#EXTALB:".length).trim().ifBlank { null }
                line.startsWith("#EXTYEAR:", true) -> pendingDate = line.substring("#EXTYEAR:".length).trim().ifBlank { null }
                line.startsWith("#EXTTRACK:", true) -> pendingTrackNumber = line.substring("#EXTTRACK:".length).trim().toIntOrNull()?.takeIf { it > 0 }
                // This branch must follow the specific tag branches, since each of them also
                // starts with '#'.
                line.startsWith("#") -> Unit
                else -> {   // a bare resource URL
                    val title = pendingTitle ?: line.substringAfterLast('/').substringBeforeLast('.').decodeUrlComponent()
                    out.add(DidlItem.Track(resourceUrl = line, title = title, artist = pendingArtist, album = pendingAlbum, date = pendingDate, trackNumber = pendingTrackNumber, duration = pendingDuration, albumArtUri = pendingArt, id = line, parentId = ""))
                    // Pending state is cleared so tags apply only to the next URL. Tags after the
                    // last URL are dropped.
                    pendingTitle = null; pendingArtist = null; pendingDuration = null; pendingArt = null
                    pendingAlbum = null; pendingDate = null; pendingTrackNumber = null
                }
            }
        }
        return out
    }

    /**
     * URLDecoder throws on malformed '%' escapes. In that case the undecoded text is used as the
     * title.
     */
    private fun String.decodeUrlComponent(): String =
        runCatching { URLDecoder.decode(replace('+', ' '), "UTF-8") }.getOrDefault(this)
}
