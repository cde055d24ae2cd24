package dev.stave.lyrics

import dev.stave.data.SettingsStore
import dev.stave.data.StavePaths
import dev.stave.domain.model.DidlItem
import dev.stave.net.UrlPolicy
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches timestamped lyrics from LRCLIB (lrclib.net).
 *
 * Privacy contract: LRCLIB and non-LAN sidecar hosts are only contacted when
 * `SettingsStore.allowExternalCalls.value` is true. A PrivacyDisabled result is returned
 * when a lookup would need the network but the setting is off.
 *
 * Caching: results land in `cacheDir/<urlHash>.json`. Loaded results are kept for 7 days,
 * "Instrumental" and "Not found" results are re-queried after 24 hours. "Error" results are
 * never cached.
 */
class LyricsRepository(
    private val settings: SettingsStore,
    cacheDir: File = StavePaths.lyricsCacheDir,
) {
    val cacheDir: File = StavePaths.ensurePrivateDir(cacheDir)

    /**
     * Folder next to [cacheDir] that holds user-visible `.lrc` copies of
     * loaded lyrics, with `[ar:]`/`[al:]`/`[ti:]` tags baked in.
     */
    private val exportDir: File
        get() = File(cacheDir.parentFile, "lyrics-export")

    private val http =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    // Sidecar fetches never follow redirects — a 302 could bounce a LAN
    // request onto the live internet, silently breaking the
    // server-mediated guarantee.
    private val sidecarHttp: OkHttpClient =
        http.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()


    /**
     * Fields in the LRCLIB answer that LrclibResponse does not declare are skipped rather than
     * failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetch(track: DidlItem.Track): LyricsResult =
        withContext(Dispatchers.IO) {
            if (track.title.isBlank()) return@withContext LyricsResult.NotFound
            val cacheFile = File(cacheDir, "${cacheKey(track)}.json")
            val cached = readCache(cacheFile)
            if (cached != null) return@withContext cached

            // Local-first: a previously-mirrored .lrc in exportDir/ is the
            // user's curated truth. Works whether internet is reachable or
            // not — re-using it never calls an external service.
            fetchLocalExport(track)?.let { local ->
                writeCache(cacheFile, local)
                // Caching the local copy means later calls skip the export folder until the 7-day
                // TTL expires.
                return@withContext local
            }

            // LAN-first: if the media server sidecars `.lrc` next to the
            // audio, it's authoritative for offline/LAN playback — no
            // internet, no "External calls" allowance required for LAN
            // hosts. Non-LAN sidecar hosts still need allowExternalCalls.
            fetchServerSidecar(track)?.let { sidecar ->
                writeCache(cacheFile, sidecar)
                return@withContext sidecar
            }

            // Cache, the local export and LAN sidecars are all checked before this gate. A result
            // cached earlier is therefore still returned after external calls are turned off.
            if (!settings.allowExternalCalls.value) {
                return@withContext LyricsResult.PrivacyDisabled
            }
            val result = fetchFromApi(track)
            writeCache(cacheFile, result)
            // Only Loaded is mirrored here. Unlike fetchFresh, a negative result leaves any
            // existing export file in place.
            if (result is LyricsResult.Loaded) exportLrc(track, result)
            result
        }

    /**
     * User-triggered re-fetch that always hits LRCLIB, ignoring any
     * cache. Used for "the cached lyrics are wrong / I want to retry".
     * Still respects [SettingsStore.allowExternalCalls] — the privacy
     * contract isn't weakened by a manual click.
     *
     * On Loaded, refreshes the cache + the [exportDir] mirror; on
     * Instrumental / NotFound, refreshes the cache and removes the
     * mirrored file; on error, leaves the previous cache untouched.
     *
     * [skipDuration]: when true, omit the `duration` param from the
     * LRCLIB query, so a track whose duration doesn't match LRCLIB's
     * entry can still be found by title, artist and album.
     */

    suspend fun fetchFresh(track: DidlItem.Track, skipDuration: Boolean = false): LyricsResult =
        withContext(Dispatchers.IO) {
            if (track.title.isBlank()) return@withContext LyricsResult.NotFound
            val cacheFile = File(cacheDir, "${cacheKey(track)}.json")
            // fetchFresh skips the cache, the local export and the sidecar. It always needs the
            // external-calls opt-in, even when a LAN copy exists.
            if (!settings.allowExternalCalls.value) {
                return@withContext LyricsResult.PrivacyDisabled
            }
            val result = fetchFromApi(track, skipDuration)
            // Manual refresh: cache positives AND negatives (Instrumental
            // / NotFound). Errors stay uncached so a transient network
            // blip doesn't poison the cache.
            if (result is LyricsResult.Loaded || result is LyricsResult.Instrumental || result is LyricsResult.NotFound) {
                writeCache(cacheFile, result)
                if (result is LyricsResult.Loaded) exportLrc(track, result)
                else File(exportDir, buildExportFilename(track)).delete()
            }
            result
        }

    /**
     * Look up a previously-exported `.lrc` for [track] under [exportDir].
     * Returns a `Loaded` result if the file exists, is within
     * [MAX_LRC_BYTES] and yields synced or plain lyrics, else `null`
     * (caller falls through to the next source).
     */
    private fun fetchLocalExport(track: DidlItem.Track): LyricsResult? {
        val file = File(exportDir, buildExportFilename(track))
        // length() is 0 for a missing file as well. The size cap is checked before any bytes are
        // read.
        if (!file.isFile || file.length() == 0L || file.length() > MAX_LRC_BYTES) return null
        val text = try { file.readText(Charsets.UTF_8) } catch (_: IOException) { return null }
        return lyricsFromLrcText(text)
    }

    /**
     * Ask the MEDIA SERVER for a `.lrc` sidecar derived from [track]'s
     * own resource URL (swap its extension for `.lrc`), so offline/LAN
     * playback can get lyrics without any internet exposure.
     *
     * Null when: the URL isn't http(s), it isn't a LAN URL per
     * [UrlPolicy.isLanUrl] and external calls are off, there's no
     * extension to swap, the answer isn't 200, or the body yields
     * nothing.
     */
    private fun fetchServerSidecar(track: DidlItem.Track): LyricsResult? {
        val url = track.resourceUrl
        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)
        ) {
            return null
        }
        // A non-LAN sidecar host needs the explicit allowExternalCalls
        // opt-in before any request is made.
        if (!UrlPolicy.isLanUrl(url) && !settings.allowExternalCalls.value) return null
        val lastDot = url.lastIndexOf('.')
        val lastSlash = url.lastIndexOf('/')
        if (lastDot <= lastSlash) return null  // no extension to swap
        val sidecarUrl = url.substring(0, lastDot) + ".lrc"
        val request = try {
            Request.Builder().url(sidecarUrl).build()
        } catch (_: IllegalArgumentException) {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse.
            return null  // malformed — never crash the lyrics path
        }
        return try {
            sidecarHttp.newCall(request).execute().use { response ->
                if (response.code != 200) return null
                val text = readSidecarBody(response) ?: return null
                lyricsFromLrcText(text)
            }
        } catch (_: IOException) {
            null  // server unreachable / offline — fall through
        }
    }

    /** Bounded size — an `.lrc` is a few KB; guard against a hostile or
     *  misconfigured endpoint streaming forever. */
    private fun readSidecarBody(r: Response): String? {
        val body = r.body ?: return null
        // MIME allowlist BEFORE the size gate and BEFORE reading the
        // body into memory: a text/html or xml answer is a soft-404 /
        // auth page / captive portal, not lyrics.
        val mediaType = body.contentType()
        // With no Content-Type the allowlist is skipped and only the size, NUL and markup checks
        // apply.
        if (mediaType != null) {
            val ok =
                (mediaType.type.lowercase() == "text" &&
                    mediaType.subtype.lowercase().let { it != "html" && !it.contains("xml") }) ||
                (
                    mediaType.type.lowercase() == "application" &&
                        mediaType.subtype.lowercase().let {
                            // octet-stream is allowed because servers often label unknown
                            // extensions that way.
                            it == "octet-stream" || it.contains("lrc")
                        }
                    ) ||
                mediaType.subtype.lowercase().contains("lrc")
            if (!ok) return null
        }
        // contentLength() is -1 when the server sends no length, so this check passes and the
        // request() bound below decides.
        if (body.contentLength() > MAX_LRC_BYTES) return null
        val source = body.source()
        // request() returns true only once more than MAX_LRC_BYTES (262144) bytes are buffered, so
        // a larger body is rejected without reading past the cap. When it returns false the source
        // is exhausted, so the buffer holds the whole body.
        if (source.request(MAX_LRC_BYTES + 1)) return null
        val bytes = source.buffer.readByteArray()
        // Defense in depth: `.lrc` is text; a NUL byte means binary.
        if (bytes.any { it == 0.toByte() }) return null
        // The charset from Content-Type is used when given; otherwise the body is decoded as
        // UTF-8.
        val text = String(bytes, mediaType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
        // Content sniff — belt and suspenders against servers that
        // report HTML as text/plain: reject anything that *starts*
        // like markup. Legit LRC never begins with `<!doctype`/`<html`.
        val head = text.trimStart().take(64).lowercase()
        if (head.startsWith("<!doctype") || head.startsWith("<html") || head.startsWith("<?xml")) {
            return null
        }
        return text.takeIf { it.isNotBlank() }
    }

    /** Parses [text] as LRC. If it has no timed lines, the non-tag lines
     *  are returned as plain lyrics so they're not silently dropped. */
    private fun lyricsFromLrcText(text: String): LyricsResult.Loaded? {
        if (text.isBlank()) return null
        val synced = LrcParser.parse(text)
        if (synced.isNotEmpty()) return LyricsResult.Loaded(synced = synced, plain = null)
        val plain =
            text.lineSequence()
                .filterNot { it.trim().matches(LRC_TAG_LINE) }
                .joinToString("\n")
                .trim()
        return if (plain.isBlank()) null else LyricsResult.Loaded(synced = emptyList(), plain = plain)
    }

    /**
     * Mirror [r] to `exportDir/<artist> - <title> [<id>].lrc`. Wrapped
     * in `try/catch` because exporting is a nice-to-have, not a
     * load-bearing path - a write error should never change the
     * lyrics result.
     *
     * Returns nothing; the side effect (a file on disk) is the contract.
     */
    private fun exportLrc(track: DidlItem.Track, r: LyricsResult.Loaded) {
        try {
            val text = buildLrcText(track, r)
            if (text.isBlank()) return
            StavePaths.ensurePrivateDir(exportDir)
            File(exportDir, buildExportFilename(track)).writeText(text, Charsets.UTF_8)
        } catch (_: IOException) {
            // Silent drop - never propagate a write failure back to the
            // lyrics result. The cached JSON still has the data.
        }
    }

    /**
     * Filesystem-safe filename for the mirrored lyrics: `Artist - Title
     * [id].lrc`. The id suffix (start of the resource URL hash) keeps
     * two tracks with the same artist and title apart.
     */
    private fun buildExportFilename(track: DidlItem.Track): String {
        val artist = track.artist?.takeIf { it.isNotBlank() } ?: "Unknown Artist"
        val title = track.title.ifBlank { "Unknown Title" }
        // The name is at most 60 + 120 chars of artist and title plus an 8-char key prefix, so
        // lengths stay bounded. The map below turns path characters into '_', for example "AC/DC"
        // becomes "AC_DC".
        val raw = "${artist.take(60)} - ${title.take(120)} [${cacheKey(track).take(8)}].lrc"
        return raw.map { ch ->
            when {
                // isLetterOrDigit keeps non-ASCII letters. Characters outside the basic plane are
                // surrogate pairs and become two '_'.
                ch.isLetterOrDigit() -> ch
                ch in " -._[]()" -> ch
                else -> '_'
            }
        }.joinToString("")
    }

    /**
     * Build an `.lrc` file body by hand: a tag block (artist, album,
     * title, origin) followed by the timed lines, or the plain text
     * when there are none.
     */
    private fun buildLrcText(
        track: DidlItem.Track,
        result: LyricsResult.Loaded,
    ): String {
        // Line breaks and ']' would end the tag early.
        fun tag(s: String): String = Regex("[\\r\\n\\]]+").replace(s, " ")

        return buildString {
            track.artist?.takeIf { it.isNotBlank() }?.let { appendLine("[ar:${tag(it)}]") }
            track.album?.takeIf { it.isNotBlank() }?.let { appendLine("[al:${tag(it)}]") }
            if (track.title.isNotBlank()) {
                appendLine("[ti:${tag(track.title)}]")
            }
            // Origin label.
            appendLine("[by:Midebex (lrclib.net)]")
            // The blank line separates the tag block from the lyric lines.
            appendLine()

            if (result.synced.isNotEmpty()) {
                for (line in result.synced) {
                    val ms = line.start.inWholeMilliseconds
                    val m = ms / 60_000
                    val s = (ms / 1_000) % 60
                    // Worked example: 83_456 ms gives m=1, s=23, cs=45, written as "[01:23.45]".
                    // Minutes of 100 or more print with three digits, because %02d only sets a
                    // minimum width.
                    val cs = (ms % 1_000) / 10  // centiseconds
                    append("[%02d:%02d.%02d]".format(m, s, cs))
                    append(line.text)
                    append('\n')
                }
            } else {
                // No timecodes - write the plain text as is.
                val plain = result.plain
                if (!plain.isNullOrBlank()) append(plain)
            }
        }
    }

    private suspend fun fetchFromApi(track: DidlItem.Track, skipDuration: Boolean = false): LyricsResult {
        // Try each title candidate in order. Loaded / Instrumental / Error
        // end the search; a NotFound moves on to the next candidate.
        var last: LyricsResult = LyricsResult.NotFound
        // At most 4 candidates, each tried up to twice, so a single lookup makes at most 8 LRCLIB
        // requests.
        for (candidate in titleCandidates(track.title, track.artist)) {
            val r = requestOnce(title = candidate, track = track, skipDuration = skipDuration)
            if (r is LyricsResult.Loaded || r == LyricsResult.Instrumental) return r
            // An Error stops the candidate loop. It is not cached, so the next fetch tries again.
            if (r is LyricsResult.Error) return r  // network/parse error - don't re-spend on fallbacks
            last = r
        }
        return last
    }

    /**
     * Title strategies in order of precision.
     *
     * Strategies (each deduped, capped at 4):
     * 1. Verbatim title (trimmed).
     * 2. Parenthetical / bracketed suffixes stripped — `(feat. X)`,
     *    `[Remaster]`. Loop until no trailing match so a title like
     *    `"Foo (feat. Bar) [Extended Mix]"` peels both decorations in
     *    two passes.
     * 3. **"Artist - Title" prefix split**: when the part before the
     *    first `" - "` matches `artist` case-insensitively, the
     *    remainder is the real title.
     * 4. Everything before the last `" - "`, e.g. `"Title - Live"`
     *    becomes `"Title"`.
     */
    internal fun titleCandidates(raw: String, artist: String?): List<String> {
        // LinkedHashSet drops duplicate candidates and keeps insertion order, which is the order
        // they are tried.
        val seen = LinkedHashSet<String>()
        var current = raw.trim()
        if (current.isBlank()) return emptyList()
        seen += current
        // Strip trailing parenthetical / bracketed chunks until stable.
        while (true) {
            // Removes one trailing (...) or [...] group with no brackets inside it. "Foo (feat.
            // Bar) [Extended Mix]" becomes "Foo (feat. Bar)" and then "Foo" on the next pass.
            val next = Regex("""\s*[(\[][^()\[\]]*[)\]]\s*$""").replace(current, "").trim()
            // Stops when stripping would leave nothing, so a title like "(Intro)" keeps its only
            // text.
            if (next == current || next.isBlank()) break
            current = next
            seen += current
        }
        // ARTIST - TITLE shape: if the leftmost " - " split's left side
        // matches the artist name, the right side IS the title we want
        // to look up.
        val firstSep = current.indexOf(" - ")
        if (firstSep > 0) {
            val head = current.substring(0, firstSep).trim()
            val rest = current.substring(firstSep + 3).trim()
            if (rest.isNotBlank() &&
                artist != null &&
                head.equals(artist.trim(), ignoreCase = true)
            ) {
                seen += rest
            }
        }
        // Trailing " - ..." peel as the LAST resort, cut at the
        // rightmost separator.
        val trailingSep = current.lastIndexOf(" - ")
        if (trailingSep > 0) {
            val withoutTrailing = current.substring(0, trailingSep).trim()
            if (withoutTrailing.isNotBlank()) {
                seen += withoutTrailing
            }
        }
        // Cap at 4 strategies to bound total LRCLIB hits.
        return seen.toList().take(4)
    }

    private suspend fun requestOnce(
        title: String,
        track: DidlItem.Track,
        skipDuration: Boolean = false,
    ): LyricsResult {
        val url =
            "${settings.lyricsBaseUrl.value.trimEnd('/')}/api/get".toHttpUrlOrNull()?.newBuilder()
                ?: return LyricsResult.Error("Bad LRCLIB URL")
        // addQueryParameter percent-encodes the value, so titles with '&' or '#' stay one
        // parameter.
        url.addQueryParameter("track_name", title)
        track.artist?.takeIf { it.isNotBlank() }?.let { url.addQueryParameter("artist_name", it) }
        track.album?.takeIf { it.isNotBlank() }?.let { url.addQueryParameter("album_name", it) }
        if (!skipDuration) {
            // Whole seconds, truncated, so 3m25.9s is sent as "205". A zero or missing duration is
            // left out of the query.
            track.duration?.inWholeSeconds?.takeIf { it > 0 }?.let {
                url.addQueryParameter("duration", it.toString())
            }
        }

        val req =
            Request.Builder()
                .url(url.build())
                .header("User-Agent", LRCLIB_USER_AGENT)
                .header("Lrclib-Client", LRCLIB_USER_AGENT)
                .build()

        // Single retry on IOException, after a 500 ms pause.
        var lastError: IOException? = null
        repeat(2) { attempt ->
            try {
                // This return leaves requestOnce from inside the inline use block. Only
                // IOException leads to a second attempt; an HTTP error status is interpreted and
                // returned at once.
                http.newCall(req).execute().use { r ->
                    return interpret(r)
                }
            } catch (e: IOException) {
                lastError = e
                // The pause only comes before the second attempt, so no delay is spent after the
                // final failure.
                if (attempt == 0) delay(500)
            }
        }
        return LyricsResult.Error(lastError?.message ?: "Network error")
    }

    private fun interpret(r: Response): LyricsResult {
        // Only 404 counts as NotFound and moves on to the next candidate. Any other non-200 status
        // ends the search as an Error.
        if (r.code == 404) return LyricsResult.NotFound
        if (r.code != 200) return LyricsResult.Error("LRCLIB returned HTTP ${r.code}")
        // A missing body becomes "", which fails to decode and is reported as an Error.
        val body = r.body?.string().orEmpty()
        return try {
            val parsed = json.decodeFromString<LrclibResponse>(body)
            when {
                // An instrumental flag wins even if the answer also carries lyrics text.
                parsed.instrumental -> LyricsResult.Instrumental
                !parsed.syncedLyrics.isNullOrBlank() ->
                    LyricsResult.Loaded(
                        synced = LrcParser.parse(parsed.syncedLyrics),
                        plain = parsed.plainLyrics,
                    )
                !parsed.plainLyrics.isNullOrBlank() ->
                    LyricsResult.Loaded(synced = emptyList(), plain = parsed.plainLyrics)
                else -> LyricsResult.NotFound
            }
        } catch (e: SerializationException) {
            LyricsResult.Error("LRCLIB sent an unreadable answer")
        } catch (e: IllegalArgumentException) {
            LyricsResult.Error("LRCLIB sent an unreadable answer")
        }
    }

    private fun cacheKey(track: DidlItem.Track): String {
        // The key is 32 lowercase hex chars of the resource URL's MD5. The same track served from
        // a different URL gets a separate cache entry.
        val md = MessageDigest.getInstance("MD5")
        return md.digest(track.resourceUrl.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun readCache(file: File): LyricsResult? {
        if (!file.exists()) return null
        // Age is taken from the file's mtime, so every writeCache restarts the TTL.
        val age = System.currentTimeMillis() - file.lastModified()
        // A corrupt or unreadable cache file reads as a miss, and the next successful lookup
        // overwrites it.
        return runCatching {
            val env = json.decodeFromString<CachedEnvelope>(file.readText(Charsets.UTF_8))
            // Only "loaded" gets the 7-day TTL. Instrumental, notfound and any unknown kind expire
            // after 24 hours.
            val ttlMs = if (env.isPositive) POSITIVE_TTL_MS else NEGATIVE_TTL_MS
            if (age > ttlMs) null else env.toResult()
        }.getOrNull()
    }

    private fun writeCache(
        file: File,
        result: LyricsResult,
    ) {
        // Error and PrivacyDisabled are never stored, so a later call retries once the network or
        // the setting allows it.
        if (result is LyricsResult.Error) return
        if (result is LyricsResult.PrivacyDisabled) return
        // Write failures are swallowed; the caller still gets the fresh result.
        runCatching {
            val env = CachedEnvelope.from(result)
            file.writeText(json.encodeToString(CachedEnvelope.serializer(), env), Charsets.UTF_8)
        }
    }

    @Serializable
    private data class CachedEnvelope(
        @SerialName("kind") val kind: String,
        @SerialName("syncedLines") val syncedLines: List<Pair<Long, String>> = emptyList(),
        @SerialName("plain") val plain: String? = null,
    ) {
        val isPositive: Boolean
            get() = kind == "loaded"

        fun toResult(): LyricsResult =
            when (kind) {
                "loaded" ->
                    LyricsResult.Loaded(
                        synced = syncedLines.map { (ms, text) -> LrcLine.at(ms, text) },
                        plain = plain,
                    )
                "instrumental" -> LyricsResult.Instrumental
                "notfound" -> LyricsResult.NotFound
                else -> LyricsResult.NotFound
            }

        companion object {
            fun from(r: LyricsResult): CachedEnvelope =
                when (r) {
                    is LyricsResult.Loaded ->
                        CachedEnvelope(
                            kind = "loaded",
                            syncedLines = r.synced.map { it.start.inWholeMilliseconds to it.text },
                            plain = r.plain,
                        )
                    is LyricsResult.Instrumental -> CachedEnvelope(kind = "instrumental")
                    is LyricsResult.NotFound -> CachedEnvelope(kind = "notfound")
                    // writeCache filters Error + PrivacyDisabled before
                    // calling from; the remaining states are stored as
                    // notfound so every cache file stays parseable.
                    is LyricsResult.Loading, is LyricsResult.PrivacyDisabled, is LyricsResult.Error ->
                        CachedEnvelope(kind = "notfound")
                }
        }
    }

    companion object {
        /** Hard cap on the size of an `.lrc` read from disk or from a
         *  sidecar endpoint, checked before reading any of it. */
        private const val MAX_LRC_BYTES = 256L * 1024  // 256 KB

        /** LRC tag lines such as `[ar:...]` — the shape [buildLrcText] emits. */
        private val LRC_TAG_LINE = Regex("\\[[a-zA-Z]+:[^\\]]*\\]")

        // 7 days for positive results.
        private const val POSITIVE_TTL_MS = 7L * 24 * 60 * 60 * 1000
        // 24 hours for negative results.
        private const val NEGATIVE_TTL_MS = 24L * 60 * 60 * 1000

        // Sent as both User-Agent and Lrclib-Client.
        private const val LRCLIB_USER_AGENT = "Midebex Music Player (https://player.example)"
    }
}
