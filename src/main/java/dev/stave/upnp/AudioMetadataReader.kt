/*
 * Detects an audio container from the first 4 KB of a local path, file: URI or HTTP URL, and
 * extracts its text tags into an ordered map with readable keys. readTags picks one parser by the
 * leading magic bytes, and each parser pulls further bytes through fetch. fetch serves local files
 * with RandomAccessFile and remote ones with HTTP Range requests, so only slices of the source are
 * read. ID3 picture frames, FLAC blocks other than VORBIS_COMMENT and MP4 image values are stepped
 * over rather than decoded; MAX_TAG_BYTES caps each single read and the parsers' scan offsets, and
 * any thrown error turns the whole result into an empty map.
 */
package dev.stave.upnp

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads embedded audio tags (ID3/FLAC/MP4/Ogg) from local files or over HTTP Range
 * requests. Picture blocks and frames are skipped rather than fetched.
 */
class AudioMetadataReader {

    /** Returns tag key -> value, or an empty map on any failure. */
    suspend fun readTags(url: String): Map<String, String> = withContext(Dispatchers.IO) {
        try {
            // Requests bytes 0..4095 inclusive, a 4096-byte probe when the source is that long; a
            // null result means the source could not be read at all and yields an empty map.
            val probe = fetch(url, 0, 4095) ?: return@withContext emptyMap()
            val out = LinkedHashMap<String, String>()
            // Nonzero only when the probe begins with "ID3"; the value excludes the 10-byte
            // header, so it is the size of the frame area alone.
            val id3Len = id3DeclaredSize(probe)
            // Branches are tried in order, so an ID3 prefix wins over every other form and at most
            // one container parser runs on the probe; an unrecognised start leaves the map empty.
            when {
                // FLAC may start after a leading ID3v2 block.
                id3Len > 0 -> {
                    out.putAll(parseId3Streaming(url, probe, id3Len))
                    // A FLAC stream, if present, begins right after the 10-byte header plus the
                    // declared size; e.g. a synchsafe size of 257 puts the check at byte 267.
                    val flacOffset = 10 + id3Len
                    // A failed fetch becomes an empty array, so startsWith returns false and only
                    // the ID3 tags are returned.
                    val after = fetch(url, flacOffset, flacOffset + 4095) ?: ByteArray(0)
                    // FLAC values are put after the ID3 ones, so a key found in both, such as
                    // Title, ends up with the FLAC value.
                    if (after.startsWith(FLAC_MAGIC)) out.putAll(parseFlacTags(url, flacOffset, after))
                }
                probe.startsWith(FLAC_MAGIC) -> out.putAll(parseFlacTags(url, 0, probe))
                probe.isMp4() -> out.putAll(parseMp4Tags(url, probe))
                probe.startsWith(OGG_MAGIC) -> out.putAll(parseOggVorbisComments(url, probe))
            }
            out
        } catch (_: Throwable) {
            // Any failure, including an index out of range on a truncated buffer inside a parser,
            // discards the tags already gathered.
            emptyMap()
        }
    }

    // ---- fetch ----

    private fun fetch(url: String, first: Int, last: Int): ByteArray? = fetch(url, first.toLong(), last.toLong())

    /**
     * Returns at most MAX_TAG_BYTES bytes of the inclusive range [first, last], fewer near the end
     * of the source, or null when the source cannot supply the slice.
     */
    private fun fetch(url: String, first: Long, last: Long): ByteArray? {
        // Local paths never reach the network; readLocal's null is returned as is.
        localFile(url)?.let { return readLocal(it, first, last) }

        // HTTP Range bounds are inclusive, matching the first/last convention used by every
        // caller.
        val req = Request.Builder().url(url).header("Range", "bytes=$first-$last").build()
        return try {
            // Non-2xx responses give null. A 206 body is the requested slice; a 200 is accepted
            // only at offset zero, where its body also starts at byte 0 and the copy loop stops
            // after the wanted length.
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                // A 200 (no Range) only begins the file — useless for mid-file slices.
                if (r.code == 200 && first > 0) return null

                // Inclusive length, clamped: first=0, last=4095 gives 4096, while a last before
                // first gives 0 and so an empty array.
                val want = (last - first + 1).coerceIn(0, MAX_TAG_BYTES.toLong()).toInt()
                val body = r.body ?: return null
                body.byteStream().use { inp ->
                    val out = ByteArray(want)
                    var off = 0
                    // read may return fewer bytes than asked, so the loop repeats until the buffer
                    // is full or the stream reports -1.
                    while (off < want) {
                        val n = inp.read(out, off, want - off)
                        if (n < 0) break
                        off += n
                    }
                    // A short body is trimmed so callers can treat size as the true byte count; an
                    // empty body gives an empty array, not null.
                    if (off == want) out else out.copyOf(off)
                }
            }
        } catch (_: Throwable) {
            // Network and I/O errors, timeouts included, are reported as null just like an
            // unsuccessful response.
            null
        }
    }

    /**
     * Only a file: URI or a path starting with '/' counts as local; anything else, such as an http
     * URL, goes through the HTTP client.
     */
    private fun localFile(url: String): File? = when {
        // File(URI) throws IllegalArgumentException for a URI it cannot turn into a path, e.g. one
        // with a host part; both that and a parse error give null.
        url.startsWith("file:", ignoreCase = true) -> try { File(URI(url)) } catch (_: IllegalArgumentException) { null } catch (_: URISyntaxException) { null }
        url.startsWith("/") -> File(url)
        else -> null
    }

    private fun readLocal(file: File, first: Long, last: Long): ByteArray? {
        // A missing path, a directory or a negative offset gives null instead of an exception.
        if (!file.isFile || first < 0) return null
        val want = (last - first + 1).coerceIn(0, MAX_TAG_BYTES.toLong()).toInt()
        return try {
            // Starting at or past the file end yields null, while a slice that only partly fits is
            // shortened by the loop below.
            RandomAccessFile(file, "r").use { raf ->
                if (first >= raf.length()) return null
                raf.seek(first)
                val out = ByteArray(want)
                var off = 0
                while (off < want) {
                    val n = raf.read(out, off, want - off)
                    if (n < 0) break
                    off += n
                }
                // Same trimming rule as the HTTP path, so both sources return arrays of the same
                // shape.
                if (off == want) out else out.copyOf(off)
            }
        } catch (_: IOException) {
            // Read and permission errors map to null; other throwables propagate up to the catch
            // in readTags.
            null
        } catch (_: SecurityException) {
            null
        }
    }

    // ---- form detection ----

    private fun ByteArray.startsWith(magic: ByteArray): Boolean {
        // A source shorter than the magic never matches, so an empty probe selects no parser.
        if (size < magic.size) return false
        for (i in magic.indices) if (this[i] != magic[i]) return false
        return true
    }

    /**
     * An MP4/M4A file begins with a box whose type at bytes 4..7 is ftyp; the box size in bytes
     * 0..3 is not checked here.
     */
    private fun ByteArray.isMp4(): Boolean =
        size >= 12 && this[4].toInt() == 'f'.code && this[5].toInt() == 't'.code &&
            this[6].toInt() == 'y'.code && this[7].toInt() == 'p'.code

    // ---- ID3v2 ----

    private fun id3DeclaredSize(b: ByteArray): Int {
        // Needs the whole 10-byte header; the version and flag bytes 3..5 are not checked, and a
        // zero declared size is treated as no tag.
        if (b.size < 10) return 0
        if (b[0] != 'I'.code.toByte() || b[1] != 'D'.code.toByte() || b[2] != '3'.code.toByte()) return 0
        // Bytes 6..9 hold a synchsafe size: 00 00 02 01 gives (2 shl 7) or 1 = 257.
        return synchsafe(b, 6)
    }

    /**
     * Walks frames inside one buffer that must already hold the tag; a frame that runs past the
     * buffer stops the loop rather than causing a fetch.
     */
    private fun parseId3(b: ByteArray): Map<String, String> {
        if (b.size < 10) return emptyMap()
        val major = b[3].toInt() and 0xFF
        val tagSize = synchsafe(b, 6)
        val end = (10 + tagSize).coerceAtMost(b.size)
        var pos = 10
        // ID3v2.2 frames carry a 3-byte id and 3-byte size; v2.3 and v2.4 use a 4-byte id, 4-byte
        // size and 2 flag bytes.
        val frameHeaderSize = if (major < 3) 6 else 10
        val out = LinkedHashMap<String, String>()

        while (pos + frameHeaderSize <= end) {
            val idLen = if (major < 3) 3 else 4
            val frameId = String(b, pos, idLen, Charsets.US_ASCII)
            // A zero byte where an id should start marks the padding after the last frame.
            if (frameId.isEmpty() || frameId[0] == '\u0000') break
            // A non-alphanumeric id ends the walk rather than being skipped, since the size that
            // follows it cannot be relied on to reach the next frame.
            if (!frameId.all { it.isLetterOrDigit() }) break

            // v2.3 sizes are plain big-endian, while v2.4 uses synchsafe like the tag header; e.g.
            // 00 00 01 00 is 256 in v2.3 but 128 in v2.4.
            val frameSize = when {
                major < 3 -> b.bigEndian(pos + 3, 3)
                major == 3 -> b.bigEndian(pos + 4, 4)
                else -> synchsafe(b, pos + 4)  // v2.4
            }
            // A frame that would overrun the tag ends parsing; frames read before it are kept.
            if (frameSize <= 0 || pos + frameHeaderSize + frameSize > end) break

            val frameData = b.copyOfRange(pos + frameHeaderSize, pos + frameHeaderSize + frameSize)
            // A later frame with the same id, or one mapping to the same readable name, replaces
            // the earlier value.
            parseId3Frame(frameId, frameData)?.let { value ->
                out[friendlyId3(frameId)] = value
            }
            pos += frameHeaderSize + frameSize
        }
        return out
    }

    /**
     * Streams ID3 frames via Range fetches without materializing large APIC/PIC
     * payloads in memory (embedded art can be multi-MB).
     */
    private fun parseId3Streaming(url: String, probe: ByteArray, id3Size: Int): Map<String, String> {
        if (probe.size < 10) return emptyMap()
        val major = probe[3].toInt() and 0xFF
        // end is an absolute offset just past the tag, capped so no frame beyond MAX_TAG_BYTES is
        // read.
        val end = (10L + id3Size).coerceAtMost(MAX_TAG_BYTES.toLong())
        val frameHeaderSize = if (major < 3) 6 else 10
        val out = LinkedHashMap<String, String>()

        // buf holds bytes starting at absolute offset base; it begins as the probe, so frames
        // inside the first 4 KB need no fetch.
        var base = 0L
        var buf = probe

        // Makes buf cover [pos, pos+len), clipped at end, by appending 64 KB Range chunks, and
        // reports whether the full span is present. A pos before base, or more than Int.MAX_VALUE
        // past it, drops the buffer and restarts it at pos.
        fun ensure(pos: Long, len: Int): Boolean {
            val needEnd = (pos + len).coerceAtMost(end)
            if (pos < base || pos - base > Int.MAX_VALUE) { base = pos; buf = ByteArray(0) }
            while (base + buf.size < needEnd) {
                val from = base + buf.size
                // Chunks are 65536 bytes, e.g. from 4096 to 69631, but never reach past end - 1.
                val to = (from + 65535).coerceAtMost(end - 1)
                if (to < from) return false
                val chunk = fetch(url, from, to) ?: return false
                if (chunk.isEmpty()) return false
                buf += chunk
            }
            // False when the clip at end, or an empty or failed fetch, left the span short.
            return pos + len <= base + buf.size
        }

        var pos = 10L
        // Only the frame header is ensured first, so a frame's size can be read before its payload
        // is needed.
        while (pos + frameHeaderSize <= end && ensure(pos, frameHeaderSize)) {
            // hStart is relative to buf; ensure keeps pos - base within Int range.
            val hStart = (pos - base).toInt()
            val idLen = if (major < 3) 3 else 4
            val frameId = String(buf, hStart, idLen, Charsets.US_ASCII)
            if (frameId.isEmpty() || frameId[0] == '\u0000') break
            if (!frameId.all { it.isLetterOrDigit() }) break

            val frameSize = when {
                major < 3 -> buf.bigEndian(hStart + 3, 3)
                major == 3 -> buf.bigEndian(hStart + 4, 4)
                else -> synchsafe(buf, hStart + 4)
            }
            if (frameSize <= 0 || pos + frameHeaderSize + frameSize > end) break

            // Picture frames are not decoded; only pos advances past them.
            if (frameId == "APIC" || frameId == "PIC") {
                pos += frameHeaderSize + frameSize
                continue
            }
            // Now the whole frame, header included, must be present in buf.
            if (!ensure(pos, frameHeaderSize + frameSize)) break
            val dataStart = (pos - base).toInt() + frameHeaderSize
            val frameData = buf.copyOfRange(dataStart, dataStart + frameSize)
            parseId3Frame(frameId, frameData)?.let { value ->
                out[friendlyId3(frameId)] = value
            }
            pos += frameHeaderSize + frameSize
        }
        return out
    }

    /**
     * Only text frames (ids starting with T) and comment frames produce a value; every other id
     * gives null and is left out of the result. Data byte 0 is the text encoding.
     */
    private fun parseId3Frame(id: String, data: ByteArray): String? {
        if (data.isEmpty()) return null
        return when {
            id.startsWith("T") -> {
                val enc = data[0].toInt() and 0xFF
                // NULs and spaces are trimmed from both ends only, and a value that is blank after
                // trimming becomes null.
                decodeText(data, 1, enc).trim('\u0000', ' ').ifBlank { null }
            }
            // COMM (≥2.3) / COM (2.2): encoding, lang(3), desc\0, text.
            id == "COMM" || id == "COM" -> {
                // Byte 0 is the encoding and bytes 1..3 the language, so the description search
                // starts at index 4.
                if (data.size < 5) return null
                val enc = data[0].toInt() and 0xFF
                val textStart = when (enc) {
                    1, 2 -> { // UTF-16 / UTF-16BE: double-null terminator
                        // Steps in 2-byte units from index 4; a UTF-16 description ending in 00 00
                        // at index 8 puts the text at 10.
                        val i = findDoubleNull(data, 4)
                        if (i < 0) return null
                        i + 2
                    }
                    else -> {
                        val i = findSingleNull(data, 4)
                        if (i < 0) return null
                        i + 1
                    }
                }
                // An empty body after the description gives null.
                if (textStart >= data.size) return null
                decodeText(data, textStart, enc).trim('\u0000', ' ').ifBlank { null }
            }
            else -> null
        }
    }

    /**
     * Maps v2.2 three-letter ids and v2.3/v2.4 four-letter ids to one readable name so both
     * versions share keys; unknown ids are kept as they stand.
     */
    private fun friendlyId3(id: String): String = when (id) {
        "TIT2", "TT2" -> "Title"
        "TPE1", "TP1" -> "Artist"
        "TALB", "TAL" -> "Album"
        "TPE2", "TP2" -> "Album artist"
        "TCOM", "TCM" -> "Composer"
        "TRCK", "TRK" -> "Track number"
        "TPOS", "TPA" -> "Disc"
        "TDRC" -> "Recording date"
        "TYER", "TYE" -> "Year"
        "TDRL" -> "Release date"
        "TCON", "TCO" -> "Genre"
        "TBPM" -> "BPM"
        "TLEN" -> "Length (ms)"
        "TSRC", "TRC" -> "ISRC"
        "TENC", "TEN" -> "Encoded by"
        "TPUB" -> "Publisher"
        "TCOP", "TCR" -> "Copyright"
        "TKEY" -> "Key"
        "TLAN" -> "Language"
        "TPE3", "TP3" -> "Conductor"
        "TPE4", "TP4" -> "Interpreter"
        "TEXT", "TXT" -> "Lyricist"
        "TSOP" -> "Artist sort"
        "TSOA" -> "Album sort"
        "TSOT" -> "Title sort"
        "COMM", "COM" -> "Comment"
        "TT3" -> "Subtitle"
        "TIT3" -> "Subtitle"
        "TT1" -> "Content group"
        "TIT1" -> "Content group"
        "TMT" -> "Media type"
        "TMED" -> "Media type"
        "TOT" -> "Original album"
        "TOAL" -> "Original album"
        "TOA" -> "Original artist"
        "TOPE" -> "Original artist"
        "TOWN" -> "Owner"
        "TSSE" -> "Encoder"
        "TSS" -> "Encoder"
        else -> id
    }

    // ---- FLAC ----

    /** Streams metadata blocks until the last one, fetching further while needed. */
    private fun parseFlacTags(url: String, fileOffset: Int, initial: ByteArray): Map<String, String> {
        // buf is a window of the file and bufStart its absolute offset; pos indexes into buf and
        // can move past its end after a block is skipped.
        var buf = initial
        var pos = 4  // skip "fLaC"
        var bufStart = fileOffset  // absolute file offset of buf[0]
        val out = LinkedHashMap<String, String>()

        while (true) {
            // When the next 4-byte header is not in buf, a fresh 4 KB window is fetched starting
            // at that header and the old window is dropped.
            if (pos + 4 > buf.size) {
                val more = fetch(url, bufStart + pos, bufStart + pos + 4095) ?: return out
                if (more.isEmpty()) return out
                bufStart += pos
                buf = more; pos = 0
            }
            val header = buf.copyOfRange(pos, pos + 4)
            // Header byte 0 holds the last-block flag in its top bit and the type in the low 7
            // bits; bytes 1..3 are a 24-bit length. E.g. 84 00 00 28 is a final VORBIS_COMMENT
            // block of 40 bytes.
            val isLast = (header[0].toInt() and 0x80) != 0
            val blockType = header[0].toInt() and 0x7F
            val blockLen =
                ((header[1].toInt() and 0xFF) shl 16) or
                ((header[2].toInt() and 0xFF) shl 8) or
                (header[3].toInt() and 0xFF)
            pos += 4

            if (blockType == 4) {  // VORBIS_COMMENT
                // A block wholly inside buf is copied; otherwise exactly the block is fetched by
                // absolute range, and a failed fetch returns the tags found so far.
                val blockData =
                    if (pos + blockLen <= buf.size) buf.copyOfRange(pos, pos + blockLen)
                    else fetch(url, bufStart + pos, bufStart + pos + blockLen - 1) ?: return out
                for ((key, value) in parseVorbisComments(blockData)) out[key] = value
            }
            // The last block ends the walk even when it is the comment block just read.
            if (isLast) return out
            // Skip without buffering e.g. PICTURE blocks.
            pos += blockLen
            // Stops once pos, counted from the current window start, passes MAX_TAG_BYTES.
            if (pos > MAX_TAG_BYTES) return out
        }
    }

    /** VORBIS_COMMENT body, also used for Ogg Vorbis comment packets. */
    private fun parseVorbisComments(b: ByteArray): Map<String, String> {
        // Layout is little-endian: vendor length and vendor string, comment count, then
        // length-prefixed UTF-8 KEY=value entries. Fewer than 8 bytes cannot hold both counts.
        if (b.size < 8) return emptyMap()
        var off = 0
        val vendorLen = b.leInt(off); off += 4
        if (off + vendorLen > b.size) return emptyMap()
        off += vendorLen
        if (off + 4 > b.size) return emptyMap()
        val count = b.leInt(off); off += 4

        val out = LinkedHashMap<String, String>()
        var i = 0
        // Both the declared count and the buffer end bound the loop, so a count larger than the
        // entries present stops early.
        while (i < count && off + 4 <= b.size) {
            val len = b.leInt(off); off += 4
            // A negative or overrunning length ends the walk, keeping the entries already read.
            if (len < 0 || off + len > b.size) break
            val comment = String(b, off, len, Charsets.UTF_8); off += len
            val eq = comment.indexOf('=')
            // An entry with no '=' or with '=' first is ignored, a blank value is dropped, and a
            // repeated key keeps the last value.
            if (eq > 0) {
                val rawKey = comment.substring(0, eq)
                val value = comment.substring(eq + 1)
                if (value.isNotBlank()) out[friendlyVorbis(rawKey)] = value
            }
            i++
        }
        return out
    }

    /**
     * Keys are compared in upper case, so "Artist" and "ARTIST" match; several synonyms share one
     * name, and unknown keys keep their original case.
     */
    private fun friendlyVorbis(key: String): String = when (key.uppercase()) {
        "TITLE" -> "Title"
        "ARTIST" -> "Artist"
        "ALBUM" -> "Album"
        "ALBUMARTIST" -> "Album artist"
        "ALBUM ARTIST" -> "Album artist"
        "PERFORMER" -> "Performer"
        "COMPOSER" -> "Composer"
        "CONDUCTOR" -> "Conductor"
        "LYRICIST" -> "Lyricist"
        "ARRANGER" -> "Arranger"
        "ENSEMBLE" -> "Ensemble"
        "ENCODER" -> "Encoder"
        "ENCODED-BY" -> "Encoded by"
        "ENCODEDBY" -> "Encoded by"
        "GENRE" -> "Genre"
        "DATE" -> "Date"
        "YEAR" -> "Date"
        "TRACKNUMBER" -> "Track number"
        "TRACK" -> "Track number"
        "DISCNUMBER" -> "Disc number"
        "DISC" -> "Disc number"
        "TOTALTRACKS" -> "Total tracks"
        "TRACKTOTAL" -> "Total tracks"
        "TOTALDISCS" -> "Total discs"
        "DISCTOTAL" -> "Total discs"
        "COMMENT" -> "Comment"
        "DESCRIPTION" -> "Comment"
        "LYRICS" -> "Lyrics"
        "UNSYNCED_LYRICS" -> "Lyrics"
        "LABEL" -> "Label"
        "ORGANIZATION" -> "Publisher"
        "PUBLISHER" -> "Publisher"
        "COPYRIGHT" -> "Copyright"
        "ISRC" -> "ISRC"
        "BARCODE" -> "Barcode"
        "CATALOGNUMBER" -> "Catalog number"
        "COMPILATION" -> "Compilation"
        "ORIGINALDATE" -> "Original date"
        "MOOD" -> "Mood"
        "LANGUAGE" -> "Language"
        "BPM" -> "BPM"
        "REPLAYGAIN_TRACK_GAIN" -> "ReplayGain track gain"
        "REPLAYGAIN_ALBUM_GAIN" -> "ReplayGain album gain"
        "REPLAYGAIN_TRACK_PEAK" -> "ReplayGain track peak"
        "REPLAYGAIN_ALBUM_PEAK" -> "ReplayGain album peak"
        "ENCODERSETTINGS" -> "Encoder"
        else -> key
    }

    // ---- Ogg Vorbis / Opus ----

    /**
     * Finds the comment packet in the first Ogg pages. Requires a 0x03 'vorbis'
     * comment packet (not the header page containing the identification packet);
     * Opus uses 'OpusTags'.
     */
    private fun parseOggVorbisComments(url: String, probe: ByteArray): Map<String, String> {
        // buf always starts at file offset 0 and grows by 16 KB appends, so fetchFrom, the offset
        // just past buf, equals buf.size; pos is where the next OggS search begins.
        var buf = probe
        var pos = 0
        var fetchFrom = buf.size.toLong()

        while (true) {
            val pageStart = buf.findSubarray(OGG_MAGIC, pos)
            // No page marker from pos onward: fetch more bytes and search again from the same pos.
            if (pageStart < 0) {
                val more = fetch(url, fetchFrom, fetchFrom + 16383) ?: return emptyMap()
                if (more.isEmpty()) return emptyMap()
                buf = buf + more
                fetchFrom = buf.size.toLong()
                continue
            }
            // The 27-byte page header must be present to read the segment count at byte 26.
            if (pageStart + 27 > buf.size) return emptyMap()
            val segCount = buf[pageStart + 26].toInt() and 0xFF
            if (pageStart + 27 + segCount > buf.size) return emptyMap()
            var segTableSum = 0
            // The payload length is the sum of the lacing values, e.g. segments 255, 255 and 30
            // give 540 bytes.
            for (i in 0 until segCount) segTableSum += buf[pageStart + 27 + i].toInt() and 0xFF
            val payloadStart = pageStart + 27 + segCount
            // A payload reaching beyond buf triggers another 16 KB fetch, after which the same
            // page is parsed again.
            if (payloadStart + segTableSum > buf.size) {
                val more = fetch(url, fetchFrom, fetchFrom + 16383) ?: return emptyMap()
                if (more.isEmpty()) return emptyMap()
                buf = buf + more
                fetchFrom = buf.size.toLong()
                continue
            }
            // The whole page payload is checked against the two comment-packet signatures below.
            val payload = buf.copyOfRange(payloadStart, payloadStart + segTableSum)

            // Vorbis comment packet: 0x03 "vorbis" + VORBIS_COMMENT (7-byte prefix).
            if (payload.size >= 7 && payload[0].toInt() == 0x03 &&
                String(payload, 1, 6, Charsets.US_ASCII) == "vorbis"
            ) {
                // The Format entry is added last, so it overrides any comment key that maps to
                // "Format".
                return parseVorbisComments(payload.copyOfRange(7, payload.size)) +
                    mapOf("Format" to "OGG Vorbis")
            }
            // Opus comment packet: "OpusTags" + VORBIS_COMMENT (8-byte prefix).
            if (payload.size >= 8 && String(payload, 0, 8, Charsets.US_ASCII) == "OpusTags") {
                return parseVorbisComments(payload.copyOfRange(8, payload.size)) +
                    mapOf("Format" to "Opus")
            }

            // Advance to the next page; give up if the comment packet is far away.
            pos = payloadStart + segTableSum
            // Stops once the next search position passes MAX_TAG_BYTES.
            if (pos > MAX_TAG_BYTES) return emptyMap()
        }
    }

    // ---- MP4 / M4A ----

    private data class Atom(val start: Int, val payloadStart: Int, val end: Int)

    /**
     * Atom offsets are relative to the array searched: start is the 8-byte header, payloadStart is
     * start + 8 and end is start + size.
     */
    private fun parseMp4Tags(url: String, probe: ByteArray): Map<String, String> {
        var buf = probe

        /**
         * Grows buf from the file start until it holds at least n bytes, fetching [buf.size, n-1]
         * capped at MAX_TAG_BYTES; false when the source is shorter or the fetch fails.
         */
        fun ensureSize(n: Int): Boolean {
            if (n <= buf.size) return true
            val more = fetch(url, buf.size, (n - 1).coerceAtMost(MAX_TAG_BYTES)) ?: return false
            if (more.isEmpty()) return false
            buf += more
            return buf.size >= n
        }

        // moov is usually top-level, but may follow ftyp atoms / appear after mdat.
        val moov = findTopLevelAtom("moov", { buf }, ::ensureSize) ?: return emptyMap()
        if (!ensureSize(moov.end)) return emptyMap()
        val moovContent = buf.copyOfRange(moov.payloadStart, moov.end)

        // udta > meta > (optional 4-byte version/flags) > ilst
        val udta = findAtom(moovContent, "udta") ?: return emptyMap()
        val udtaContent = moovContent.copyOfRange(udta.payloadStart, udta.end)
        val meta = findAtom(udtaContent, "meta") ?: return emptyMap()
        /**
         * meta is a full box whose first 4 payload bytes are version and flags; they are skipped
         * only when the payload is longer than 4 bytes.
         */
        val metaInner =
            if (meta.end - meta.payloadStart > 4)
                udtaContent.copyOfRange(meta.payloadStart + 4, meta.end)
            else
                udtaContent.copyOfRange(meta.payloadStart, meta.end)
        val ilst = findAtom(metaInner, "ilst") ?: return emptyMap()
        val ilstContent = metaInner.copyOfRange(ilst.payloadStart, ilst.end)

        val out = linkedMapOf<String, String>()
        var pos = 0
        /**
         * Each ilst child is one tag: its type is the key and its value sits in a nested data
         * atom.
         */
        while (pos + 8 <= ilstContent.size) {
            val atomSize = ilstContent.bigEndian(pos, 4)
            // A size below 8 or past the end stops the walk and keeps the tags already read.
            if (atomSize < 8 || pos + atomSize > ilstContent.size) break
            // ISO-8859-1 maps each byte to one char, so byte 0xA9 becomes the © in ids like ©nam.
            val atomType = String(ilstContent, pos + 4, 4, Charsets.ISO_8859_1)
            val inner = ilstContent.copyOfRange(pos + 8, pos + atomSize)

            val dataAtom = findAtom(inner, "data")
            if (dataAtom != null && dataAtom.end - dataAtom.payloadStart >= 8) {
                // The data payload starts with a version byte and a 3-byte type code, then 4
                // reserved bytes; masking drops the version, so 00 00 00 01 gives type 1.
                val typeCode = inner.bigEndian(dataAtom.payloadStart, 4) and 0xFFFFFF
                val valStart = dataAtom.payloadStart + 8
                val valData = inner.copyOfRange(valStart, dataAtom.end)

                val value: String? = when {
                    // type 1 = UTF-8, 13/14 = JPEG/PNG (covr, skip)
                    typeCode == 1 -> String(valData, Charsets.UTF_8)
                    typeCode == 13 || typeCode == 14 -> null  // skip image
                    atomType == "trkn" || atomType == "disk" -> {
                        // Binary: 2 padding, 2 number, 2 total
                        if (valData.size >= 6) {
                            // For example, bytes 00 00 00 03 00 0C 00 00 give "3 / 12", and disk's
                            // 00 00 00 01 00 02 gives "1 / 2". A zero total prints just the number.
                            val n = valData.bigEndian(2, 2)
                            val total = valData.bigEndian(4, 2)
                            if (total > 0) "$n / $total" else n.toString()
                        } else null
                    }
                    // Binary: a big-endian integer, e.g. 00 78 gives "120".
                    atomType == "tmpo" -> valData.bigEndian(0, valData.size).toString()
                    else -> {
                        // Any other binary value is kept only if decoding it as UTF-8 yields at
                        // least one letter or digit.
                        val s = String(valData, Charsets.UTF_8)
                        if (s.any { it.isLetter() || it.isDigit() }) s else null
                    }
                }
                if (!value.isNullOrBlank()) {
                    // A later atom with the same readable name replaces the earlier value.
                    out[friendlyMp4(atomType)] = value.trim()
                }
            }
            pos += atomSize
        }
        return out
    }

    /** Locates a top-level atom, fetching further bytes via a Range lambda as needed. */
    private inline fun findTopLevelAtom(
        type: String,
        current: () -> ByteArray,
        ensure: (Int) -> Boolean,
    ): Atom? {
        // Walks sibling atoms from file offset 0, hopping by each atom's size, and returns the
        // first whose type matches; a size below 8 ends the search.
        var pos = 0
        while (true) {
            var buf = current()
            if (pos + 8 > buf.size) {
                // ensure may replace the array, so current() is read again after it.
                if (!ensure(pos + 8)) return null
                buf = current()
                if (pos + 8 > buf.size) return null
            }
            val size = buf.bigEndian(pos, 4)
            if (size < 8) return null
            val atomType = String(buf, pos + 4, 4, Charsets.ISO_8859_1)
            if (atomType == type) {
                // The whole matching atom is loaded before returning, so callers can copy its full
                // range.
                if (!ensure(pos + size)) return null
                return Atom(pos, pos + 8, pos + size)
            }
            pos += size
            // pos is a file offset here, so the scan never looks beyond MAX_TAG_BYTES into the
            // file.
            if (pos > MAX_TAG_BYTES) return null
        }
    }

    /**
     * Searches only the direct children inside buf and never fetches; an invalid size returns null
     * even if a later sibling would match.
     */
    private fun findAtom(buf: ByteArray, type: String): Atom? {
        var pos = 0
        while (pos + 8 <= buf.size) {
            val size = buf.bigEndian(pos, 4)
            if (size < 8 || pos + size > buf.size) return null
            val atomType = String(buf, pos + 4, 4, Charsets.ISO_8859_1)
            if (atomType == type) return Atom(pos, pos + 8, pos + size)
            pos += size
        }
        return null
    }

    /**
     * Keys are four-character atom types decoded as ISO-8859-1, so they match the © literals here;
     * unknown types are kept as they stand.
     */
    private fun friendlyMp4(type: String): String = when (type) {
        "©nam" -> "Title"
        "©ART" -> "Artist"
        "©alb" -> "Album"
        "aART" -> "Album artist"
        "©wrt" -> "Composer"
        "©con" -> "Conductor"
        "cond" -> "Conductor"
        "©day" -> "Year"
        "©gen" -> "Genre"
        "gnre" -> "Genre"
        "trkn" -> "Track number"
        "disk" -> "Disc number"
        "©lyr" -> "Lyrics"
        "©cmt" -> "Comment"
        "desc" -> "Description"
        "ldes" -> "Long description"
        "cprt" -> "Copyright"
        "©too" -> "Encoder"
        "pub " -> "Publisher"
        "tmpo" -> "BPM"
        "cpil" -> "Compilation"
        "©grp" -> "Content group"
        "sonm" -> "Title sort"
        "soal" -> "Album sort"
        "soar" -> "Artist sort"
        "soaa" -> "Album artist sort"
        "soco" -> "Composer sort"
        else -> type
    }

    // ---- shared helpers ----

    /** 4-byte big-endian synchsafe integer (7 significant bits per byte). */
    private fun synchsafe(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0x7F) shl 21) or
        ((b[off + 1].toInt() and 0x7F) shl 14) or
        ((b[off + 2].toInt() and 0x7F) shl 7) or
        (b[off + 3].toInt() and 0x7F)

    /** Big-endian unsigned int; length ≤ 4. */
    private fun ByteArray.bigEndian(off: Int, len: Int): Int {
        // Reads len bytes as a big-endian value, e.g. 00 0C gives 12; four bytes with the top bit
        // set come out negative, since the result is an Int.
        var r = 0
        for (i in 0 until len) r = (r shl 8) or (this[off + i].toInt() and 0xFF)
        return r
    }

    /**
     * Little-endian 32-bit read used for Vorbis comment lengths and counts: 28 00 00 00 gives 40.
     */
    private fun ByteArray.leInt(off: Int): Int =
        (this[off].toInt() and 0xFF) or
        ((this[off + 1].toInt() and 0xFF) shl 8) or
        ((this[off + 2].toInt() and 0xFF) shl 16) or
        ((this[off + 3].toInt() and 0xFF) shl 24)

    /** Decodes an ID3 text field. encoding: 0=ISO-8859-1, 1=UTF-16 (BOM), 2=UTF-16BE, 3=UTF-8. */
    private fun decodeText(buf: ByteArray, offset: Int, encoding: Int): String {
        // Decodes from offset to the array end, so callers must pass a slice holding only this
        // field.
        val len = buf.size - offset
        if (len <= 0) return ""
        return when (encoding) {
            0 -> String(buf, offset, len, Charsets.ISO_8859_1)
            // A BOM picks the byte order and is left out of the text; without one, Java's UTF-16
            // decoder defaults to big-endian.
            1 -> {
                if (len >= 2) {
                    val b0 = buf[offset].toInt() and 0xFF
                    val b1 = buf[offset + 1].toInt() and 0xFF
                    when {
                        b0 == 0xFF && b1 == 0xFE -> String(buf, offset + 2, len - 2, Charsets.UTF_16LE)
                        b0 == 0xFE && b1 == 0xFF -> String(buf, offset + 2, len - 2, Charsets.UTF_16BE)
                        else -> String(buf, offset, len, Charsets.UTF_16)
                    }
                } else String(buf, offset, len, Charsets.UTF_16)
            }
            2 -> String(buf, offset, len, Charsets.UTF_16BE)
            // Encoding 3 is UTF-8; any value not listed falls back to ISO-8859-1.
            3 -> String(buf, offset, len, Charsets.UTF_8)
            else -> String(buf, offset, len, Charsets.ISO_8859_1)
        }
    }

    /** First single 0x00 index in [from, end), or -1. */
    private fun findSingleNull(b: ByteArray, from: Int): Int {
        for (i in from until b.size) if (b[i] == 0.toByte()) return i
        return -1
    }

    /**
     * Checks only even distances from from, so a terminator must start on a 2-byte boundary
     * relative to it; returns -1 when none is found.
     */
    private fun findDoubleNull(b: ByteArray, from: Int): Int {
        var i = from
        while (i < b.size - 1) {
            if (b[i] == 0.toByte() && b[i + 1] == 0.toByte()) return i
            i += 2
        }
        return -1
    }

    /**
     * When from exceeds size minus the needle length the range is empty and -1 results.
     */
    private fun ByteArray.findSubarray(needle: ByteArray, from: Int): Int {
        outer@ for (i in from..size - needle.size) {
            for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    /**
     * One client per reader instance; 5-second connect and write timeouts and a 20-second read
     * timeout bound each Range request.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    companion object {
        // 20 * 1024 * 1024 is 20971520 bytes.
        private const val MAX_TAG_BYTES = 20 * 1024 * 1024  // upper bound for any single read or scan offset
        private val FLAC_MAGIC = "fLaC".toByteArray(Charsets.US_ASCII)
        private val OGG_MAGIC  = "OggS".toByteArray(Charsets.US_ASCII)
    }
}
