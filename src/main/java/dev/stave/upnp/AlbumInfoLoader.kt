package dev.stave.upnp

import dev.stave.net.UrlPolicy
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads per-album Comment notes from a playing track's audio file or a
 * sibling `.txt` review next to it on disk or on a server, e.g.
 * `track.mp3` -> `track.txt`.
 *
 * Lookup order:
 *   1. the file's own metadata (its Comment tag),
 *   2. a sibling `.txt` with the same basename, e.g.
 *      `track.mp3` -> `track.txt`,
 *   3. `review.txt`, `info.txt`, `notes.txt` in the same directory
 *      as the audio file.
 */
class AlbumInfoLoader(
    private val reader: AudioMetadataReader,
    /**
     * Gate for **non-LAN** external HTTP (sibling fetch of an untrusted
     * server). Read on every `load`, so a change reaches the next call.
     */
    private val allowExternalCalls: () -> Boolean = { true },
) {
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        // Redirects are not followed when fetching a sibling `.txt`.
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Try to find Comment text for [resourceUrl]. Returns null when no
     * source could be read. Safe to call from the main thread: all
     * heavy work hops to `Dispatchers.IO` internally.
     */
    suspend fun load(resourceUrl: String): String? = withContext(Dispatchers.IO) {
        // Trimming first keeps leading whitespace from defeating the scheme prefix checks below.
        val trimmed = resourceUrl.trim()
        val isFile = trimmed.startsWith("file:", ignoreCase = true)
        val isHttp = trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        // Only file, http and https sources are looked up. Any other scheme yields null without
        // reading tags.
        if (!isFile && !isHttp) return@withContext null
        // Non-LAN HTTP sources are skipped while external calls are disabled.
        if (isHttp && !allowExternalCalls() && !isLanUrl(trimmed)) return@withContext null

        // A failed tag read falls through to the sibling lookups.
        val tags = try {
            reader.readTags(trimmed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyMap()
        }
        tags["Comment"]?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { return@withContext it }

        if (isFile) {
            val file = try {
                // URI parsing throws URISyntaxException on malformed text. File(URI) throws
                // IllegalArgumentException for URIs it cannot map to a path. Either way the lookup
                // ends with null.
                File(URI(trimmed))
            } catch (e: IllegalArgumentException) {
                null
            } catch (e: URISyntaxException) {
                null
            } ?: return@withContext null
            for (candidate in siblingNames(file.name)) {
                // A file with no parent directory ends the whole lookup with null.
                readLocalText(File(file.parentFile ?: return@withContext null, candidate))
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { return@withContext it }
            }
        } else {
            for (candidateUrl in siblingTxtUrls(trimmed)) {
                fetchText(candidateUrl)?.takeIf { it.isNotEmpty() }
                    ?.let { return@withContext it }
            }
        }
        null
    }

    private fun siblingNames(fileName: String): List<String> {
        // Without a dot the whole name is kept, so "README" maps to "README.txt". "a.b.mp3" maps
        // to "a.b.txt".
        val base = fileName.substringBeforeLast('.', fileName)
        return listOf("$base.txt", "review.txt", "info.txt", "notes.txt")
    }

    /**
     * Sibling `.txt` URLs for an http/https audio file. The query string
     * and fragment are ripped off so `track.mp3?X=1` maps to `track.txt`.
     */
    private fun siblingTxtUrls(resourceUrl: String): List<String> {
        val stripped = resourceUrl.substringBefore('#').substringBefore('?')
        val lastSlash = stripped.lastIndexOf('/')
        // The scheme itself contains slashes (`http://host/...`). Don't
        // split inside the scheme. Refuse anything that doesn't have a
        // path after the authority.
        if (lastSlash <= stripped.indexOf("//") + 1) return emptyList()
        val base = stripped.substring(0, lastSlash + 1)
        val fileName = stripped.substring(lastSlash + 1)
        // A URL ending in a slash names a directory, not a track, so there are no siblings.
        if (fileName.isEmpty()) return emptyList()
        return siblingNames(fileName).map { base + it }
    }

    // Returns null for an unparsable URL, a non-2xx status, a non-plain-text body or an I/O
    // failure. Because redirects are off, a 3xx reply also counts as non-2xx.
    private fun fetchText(url: String): String? {
        val request = try { Request.Builder().url(url).build() } catch (e: IllegalArgumentException) { return null }
        return try {
            // `use` closes the response on every return path, including the early nulls.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                // A declared content type other than `text/plain` is
                // reachable but wrong. Not a note.
                val mt = body.contentType()
                // A missing content type is accepted and decoded as UTF-8.
                if (mt != null && (mt.type != "text" || mt.subtype != "plain")) return null
                // Read at most MAX_NOTE_BYTES from the stream instead of
                // `.string()`, which would buffer the whole body.
                val source = body.source()
                // The result is ignored, so a body shorter than the cap is still read up to its
                // end.
                source.request(MAX_NOTE_BYTES)
                // The buffer can hold more than was requested, so the read is capped again here.
                val bytes = source.buffer.readByteArray(minOf(source.buffer.size, MAX_NOTE_BYTES))
                String(bytes, mt?.charset(Charsets.UTF_8) ?: Charsets.UTF_8).trim()
            }
        } catch (e: IOException) { null }
    }

    // Capped at `MAX_NOTE_BYTES`, same as remote, so a large file is
    // never read whole.
    private fun readLocalText(f: File): String? =
        if (!f.isFile) null else try { java.io.FileInputStream(f).use { String(it.readNBytes(MAX_NOTE_BYTES.toInt()), Charsets.UTF_8).trim() } } catch (e: IOException) { null } catch (e: SecurityException) { null }

    companion object {
        // Upper bound on the bytes read for one note.
        const val MAX_NOTE_BYTES = 64L * 1024

        internal fun isLanUrl(url: String): Boolean = UrlPolicy.isLanUrl(url)
    }
}
