package dev.stave.stubs.mediaserver

// Part of the MinimServer stand-in (see MediaServerStub.kt): scans a folder of tagged FLAC files
// into the ContentDirectory tree "0" -> musicArtist -> musicAlbum -> musicTrack and writes DIDL-Lite.

import java.io.DataInputStream
import java.io.File
import java.net.URI

/** One DIDL property, e.g. `upnp:artist` with role AlbumArtist, or `res` with its attributes. */
class Field(val name: String, val value: String, val attrs: Map<String, String> = emptyMap())

/** A container or item of the browse tree; its [fields] are both what DIDL shows and what Search matches. */
class Node(
    val id: String,
    val parentId: String,
    val isContainer: Boolean,
    val fields: List<Field>,
) {
    val children = ArrayList<Node>()

    /** Values of a property for Search: `upnp:class`, `dc:title`, ..., `res@duration`, `@id`, `@parentID`. */
    fun values(property: String): List<String> = when {
        property == "@id" -> listOf(id)
        property == "@parentID" -> listOf(parentId)
        '@' in property && !property.startsWith("@") -> {
            val (name, attr) = property.split('@', limit = 2)
            fields.filter { it.name == name }.mapNotNull { it.attrs[attr] }
        }
        else -> fields.filter { it.name == property }.map { it.value }
    }

    /** This node's descendants in tree order (the node itself excluded). */
    fun descendants(): Sequence<Node> = children.asSequence().flatMap { sequenceOf(it) + it.descendants() }
}

/** What the scan reads from one FLAC file: STREAMINFO and the Vorbis comments (keys upper-cased). */
class FlacInfo(val sampleRate: Int, val channels: Int, val bitsPerSample: Int, val totalSamples: Long,
               val tags: Map<String, List<String>>) {
    fun tag(key: String): String? = tags[key]?.firstOrNull { it.isNotBlank() }?.trim()
    val durationMs: Long get() = if (sampleRate > 0) totalSamples * 1000 / sampleRate else 0
}

/** Reads the metadata blocks of a FLAC file (an ID3v2 tag in front is skipped). */
fun readFlac(file: File): FlacInfo? = DataInputStream(file.inputStream().buffered()).use { inp ->
    var magic = ByteArray(4).also { inp.readFully(it) }
    if (String(magic, Charsets.ISO_8859_1).startsWith("ID3")) {
        val head = ByteArray(6).also { inp.readFully(it) } // rest of the 10-byte ID3 header
        val size = (2..5).fold(0) { acc, i -> (acc shl 7) or (head[i].toInt() and 0x7f) }
        inp.skipNBytes(size.toLong())
        magic = ByteArray(4).also { inp.readFully(it) }
    }
    if (String(magic, Charsets.ISO_8859_1) != "fLaC") return@use null
    var rate = 0; var channels = 0; var bits = 0; var samples = 0L
    val tags = LinkedHashMap<String, MutableList<String>>()
    while (true) {
        val header = inp.readInt()
        val last = header < 0
        val type = (header ushr 24) and 0x7f
        val block = ByteArray(header and 0xffffff).also { inp.readFully(it) }
        when (type) {
            0 -> { // STREAMINFO: 20 bits rate, 3 bits channels-1, 5 bits bps-1, 36 bits total samples
                val b = { i: Int -> block[i].toLong() and 0xff }
                rate = ((b(10) shl 12) or (b(11) shl 4) or (b(12) shr 4)).toInt()
                channels = ((b(12) shr 1) and 7).toInt() + 1
                bits = (((b(12) and 1) shl 4) or (b(13) shr 4)).toInt() + 1
                samples = ((b(13) and 0xf) shl 32) or (b(14) shl 24) or (b(15) shl 16) or (b(16) shl 8) or b(17)
            }
            4 -> { // VORBIS_COMMENT, little-endian lengths
                var pos = 0
                fun le32(): Int = (0..3).sumOf { (block[pos + it].toInt() and 0xff) shl (8 * it) }.also { pos += 4 }
                val vendorLength = le32()
                pos += vendorLength // vendor string
                repeat(le32()) {
                    val len = le32()
                    val entry = String(block, pos, len, Charsets.UTF_8); pos += len
                    val eq = entry.indexOf('=')
                    if (eq > 0) tags.getOrPut(entry.substring(0, eq).uppercase()) { ArrayList() } += entry.substring(eq + 1)
                }
            }
        }
        if (last) break
    }
    FlacInfo(rate, channels, bits, samples, tags)
}

/**
 * The library computed from [root]: every `.flac` below it, grouped by album artist (ALBUMARTIST,
 * else ARTIST) and album (ALBUM, else the folder name). Files are served at [baseUrl]`/media/<path>`.
 */
class MediaLibrary(val root: File, private val baseUrl: URI, rootTitle: String) {
    val rootNode = Node("0", "-1", true, listOf(Field("dc:title", rootTitle), Field("upnp:class", "object.container")))
    private val byId = HashMap<String, Node>()

    init {
        class T(val file: File, val info: FlacInfo)
        // Only files ending in .flac are indexed, and a file that readFlac cannot parse is left
        // out, while MinimServer also indexes other audio formats such as MP3 and WAV.
        val tracks = root.walkTopDown().filter { it.isFile && it.name.endsWith(".flac", ignoreCase = true) }
            .mapNotNull { f -> runCatching { readFlac(f) }.getOrNull()?.let { T(f, it) } }.toList()
        val byArtist = tracks.groupBy { it.info.tag("ALBUMARTIST") ?: it.info.tag("ARTIST") ?: "Unknown Artist" }
        for ((artist, artistTracks) in byArtist.toSortedMap(String.CASE_INSENSITIVE_ORDER)) {
            val artistId = "0\$ar\$$artist"
            val albums = artistTracks.groupBy { it.info.tag("ALBUM") ?: it.file.parentFile.name }
                .map { (album, t) ->
                    album to t.sortedWith(compareBy({ it.info.tag("DISCNUMBER").num() }, { it.info.tag("TRACKNUMBER").num() }, { it.file.name }))
                }
                .sortedWith(compareBy({ it.second.firstNotNullOfOrNull { t -> t.info.tag("DATE") } ?: "" }, { it.first.lowercase() }))
            val artistNode = Node(artistId, "0", true, buildList {
                add(Field("dc:title", artist))
                add(Field("upnp:class", "object.container.person.musicArtist"))
                artistTracks.flatMap { it.info.genres() }.distinct().forEach { add(Field("upnp:genre", it)) }
            })
            for ((album, albumTracks) in albums) {
                val albumId = "0\$al\$$artist\$$album"
                val art = albumTracks.first().file.parentFile.listFiles()
                    ?.firstOrNull { it.name.lowercase() in setOf("folder.jpg", "cover.jpg", "folder.png", "cover.png") }
                val albumNode = Node(albumId, artistId, true, buildList {
                    add(Field("dc:title", album))
                    add(Field("upnp:class", "object.container.album.musicAlbum"))
                    add(Field("dc:creator", artist))
                    add(Field("upnp:artist", artist))
                    albumTracks.flatMap { it.info.genres() }.distinct().forEach { add(Field("upnp:genre", it)) }
                    albumTracks.firstNotNullOfOrNull { it.info.tag("DATE") }?.let { add(Field("dc:date", it)) }
                    art?.let { add(Field("upnp:albumArtURI", urlOf(it))) }
                })
                for (t in albumTracks) {
                    val info = t.info
                    val artists = info.tags["ARTIST"].orEmpty().filter { it.isNotBlank() }.ifEmpty { listOf(artist) }
                    val size = t.file.length()
                    val trackNode = Node("0\$tr\$" + t.file.relativeTo(root).path, albumId, false, buildList {
                        add(Field("dc:title", info.tag("TITLE") ?: t.file.nameWithoutExtension))
                        add(Field("upnp:class", "object.item.audioItem.musicTrack"))
                        add(Field("dc:creator", artists.first()))
                        artists.forEach { add(Field("upnp:artist", it)) }
                        add(Field("upnp:artist", artist, mapOf("role" to "AlbumArtist")))
                        add(Field("upnp:album", album))
                        info.genres().forEach { add(Field("upnp:genre", it)) }
                        info.tag("DATE")?.let { add(Field("dc:date", it)) }
                        info.tag("TRACKNUMBER").num().takeIf { it > 0 }?.let { add(Field("upnp:originalTrackNumber", "$it")) }
                        info.tag("DISCNUMBER").num().takeIf { it > 0 }?.let { add(Field("upnp:originalDiscNumber", "$it")) }
                        info.tag("COMMENT")?.let { add(Field("dc:description", it)) }
                        art?.let { add(Field("upnp:albumArtURI", urlOf(it))) }
                        add(Field("res", urlOf(t.file), buildMap {
                            put("protocolInfo", "http-get:*:audio/flac:*")
                            put("size", "$size")
                            put("duration", didlDuration(info.durationMs))
                            put("sampleFrequency", "${info.sampleRate}")
                            put("nrAudioChannels", "${info.channels}")
                            put("bitsPerSample", "${info.bitsPerSample}")
                            if (info.durationMs > 0) put("bitrate", "${size * 1000 / info.durationMs}") // bytes per second
                        }))
                    })
                    albumNode.children += trackNode
                }
                artistNode.children += albumNode
            }
            rootNode.children += artistNode
        }
        (sequenceOf(rootNode) + rootNode.descendants()).forEach { byId[it.id] = it }
    }

    val trackCount: Int get() = byId.values.count { !it.isContainer }

    fun find(id: String): Node? = byId[id]

    /** The file below [root] that a request path (already decoded, after `/media/`) names, or null. */
    fun fileFor(relative: String): File? {
        val f = File(root, relative).canonicalFile
        return f.takeIf { it.isFile && it.path.startsWith(root.canonicalPath + File.separator) }
    }

    private fun urlOf(file: File): String {
        val rel = file.relativeTo(root).invariantSeparatorsPath
        return URI(baseUrl.scheme, null, baseUrl.host, baseUrl.port, "/media/$rel", null, null).toASCIIString()
    }

    private fun FlacInfo.genres(): List<String> = tags["GENRE"].orEmpty().map { it.trim() }.filter { it.isNotEmpty() }

    private fun String?.num(): Int = this?.substringBefore('/')?.trim()?.toIntOrNull() ?: 0

    private fun didlDuration(ms: Long) = "%d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
}

/** DIDL-Lite document for [nodes]. */
fun didl(nodes: List<Node>): String = buildString {
    append("""<DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" """)
    append("""xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/" xmlns:dlna="urn:schemas-dlna-org:metadata-1-0/">""")
    for (n in nodes) {
        val tag = if (n.isContainer) "container" else "item"
        append("<$tag id=\"${esc(n.id)}\" parentID=\"${esc(n.parentId)}\" restricted=\"1\"")
        if (n.isContainer) append(" searchable=\"1\" childCount=\"${n.children.size}\"")
        append('>')
        for (f in n.fields) {
            append('<').append(f.name)
            f.attrs.forEach { (k, v) -> append(' ').append(k).append("=\"").append(esc(v)).append('"') }
            append('>').append(esc(f.value)).append("</").append(f.name).append('>')
        }
        append("</$tag>")
    }
    append("</DIDL-Lite>")
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
