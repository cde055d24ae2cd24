/*
 * Converts DIDL-Lite browse results into the domain DidlItem list, mapping containers to
 * DidlItem.Container and items to DidlItem.Track. Raw XML first goes through a DIDLParser subclass
 * that also keeps upnp:originalDiscNumber as a "discNumber" property, and then takes the same
 * mapping path as already-parsed content. For each track, one HTTP resource is chosen; its
 * protocolInfo supplies the MIME type and DLNA parameters, and its duration string becomes a
 * Duration. Any property with a non-blank value and a name outside HANDLED_KEYS goes into the
 * item's extras.
 */
package dev.stave.upnp

import dev.stave.domain.model.DidlItem
import org.jupnp.support.contentdirectory.DIDLParser
import org.jupnp.support.model.DIDLContent
import org.jupnp.support.model.DIDLObject
import org.jupnp.support.model.Res
import org.jupnp.support.model.container.Container
import org.jupnp.support.model.item.Item
import org.jupnp.support.model.item.MusicTrack
import org.jupnp.xml.SAXParser
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Maps jupnp DIDL-Lite types into our domain [DidlItem].
 *
 * Properties not in [HANDLED_KEYS] are collected into the item's extras so
 * they are not silently dropped.
 */
class DidlParser {

    /**
     * Every container is added before any item, so the output lists all containers and then all
     * items, each group in parser order. Null lists are skipped, and empty content gives an empty
     * list.
     */
    fun parse(didl: DIDLContent): List<DidlItem> {
        val result = mutableListOf<DidlItem>()
        didl.containers?.forEach { result += it.toDomain() }
        didl.items?.forEach      { result += it.toDomain() }
        return result
    }

    fun parse(didlXml: String): List<DidlItem> = parse(DiscNumberDidlParser().parse(didlXml))

    // jUPnP's DIDLParser drops upnp:originalDiscNumber; this one keeps it as the "discNumber" property.
    private class DiscNumberDidlParser : DIDLParser() {
        override fun createItemHandler(instance: Item, parent: SAXParser.Handler<*>): ItemHandler =
            object : ItemHandler(instance, parent) {
                override fun endElement(uri: String?, localName: String?, qName: String?) {
                    // Here characters holds the text collected for the element that is closing.
                    // super.endElement still runs for every element, so the stock handling of all
                    // other fields stays the same.
                    if (uri == DIDLObject.Property.UPNP.NAMESPACE.URI && localName == "originalDiscNumber") {
                        getInstance().addProperty(object : DIDLObject.Property<String>(characters.toString(), "discNumber") {})
                    }
                    super.endElement(uri, localName, qName)
                }
            }
    }

    // ── DIDL-Container → DidlItem.Container ───────────────────────────────────

    private fun Container.toDomain() = DidlItem.Container(
        id            = id,
        parentId      = parentID,
        title         = title ?: "",
        childCount    = childCount,
        albumArtUri   = firstAlbumArtUri(),
        upnpClass     = clazz?.value ?: "",
        artist        = (firstProperty("artist") ?: firstProperty("creator"))?.takeIf { it.isNotBlank() },
        isSynthetic   = isSynthetic(title),
        // "genre" is a handled key, but a container has no genre field: its genres go into extras.
        extras        = collectExtras() + properties.orEmpty().filter { it.descriptorName == "genre" }.map { "${it.value}" }
            .takeIf { it.isNotEmpty() }?.let { mapOf("genre" to it.joinToString("; ")) }.orEmpty(),
    )

    // ── DIDL-Item → DidlItem.Track ────────────────────────────────────────────

    private fun Item.toDomain(): DidlItem {
        // This is null when there are no resources or none has an http URL; in that case
        // resourceUrl becomes "" and every audio field is null.
        val bestRes = resources?.bestAudioRes()
        // If protocolInfo is missing, the MIME type is null and no DLNA parameters are added to
        // extras.
        val protocolPairs = bestRes?.protocolInfo?.toString()?.let { parseProtocolInfo(it) } ?: (null to emptyMap())
        val parsedMime = protocolPairs.first

        // Artist is the first MusicTrack artist of any role, and falls back to a non-blank
        // creator. In extras, DLNA parameters are added after property extras, so the DLNA value
        // wins if a key appears in both.
        return DidlItem.Track(
            id               = id,
            parentId         = parentID,
            title            = title ?: "",
            artist           = (this as? MusicTrack)?.firstArtistName() ?: creator?.takeIf { it.isNotBlank() },
            albumArtist      = (this as? MusicTrack)?.albumArtistName(),
            album            = (this as? MusicTrack)?.album,
            composer         = firstProperty("composer"),
            genre            = firstProperty("genre"),
            date             = firstProperty("date"),
            trackNumber      = (this as? MusicTrack)?.originalTrackNumber,
            discNumber       = firstProperty("discNumber")?.toIntOrNull(),
            duration         = bestRes?.duration?.let { parseDidlDuration(it) },
            albumArtUri      = firstAlbumArtUri(),
            resourceUrl      = bestRes?.value ?: "",
            mimeType         = parsedMime,
            sampleFrequency  = bestRes?.sampleFrequency?.toInt(),
            bitsPerSample    = bestRes?.bitsPerSample?.toInt(),
            channels         = bestRes?.nrAudioChannels?.toInt(),
            bitrate          = bestRes?.bitrate?.toInt(),
            size             = bestRes?.size,
            extras           = collectExtras() + protocolPairs.second,
        )
    }

    // ── Extras capture ────────────────────────────────────────────────────────

    private fun DIDLObject.collectExtras(): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // Properties without a name and properties with a blank value are skipped. If a name
        // repeats, the later value overwrites the earlier one.
        properties?.forEach { prop ->
            val name = prop.descriptorName ?: return@forEach
            val value = prop.value?.toString().orEmpty()
            if (value.isNotBlank() && name !in HANDLED_KEYS) out[name] = value
        }
        return out
    }

    // ── Property helpers ──────────────────────────────────────────────────────

    private fun DIDLObject.firstProperty(name: String): String? =
        properties?.firstOrNull { it.descriptorName?.equals(name, ignoreCase = true) == true }
            ?.value?.toString()

    /**
     * The name match ignores case, and the first matching property wins.
     */
    private fun DIDLObject.firstAlbumArtUri(): String? =
        firstProperty("albumArtURI")

    private fun MusicTrack.firstArtistName(): String? =
        artists?.firstOrNull()?.name

    /**
     * This is null when no artist has the AlbumArtist role, compared without regard to case.
     */
    private fun MusicTrack.albumArtistName(): String? =
        artists?.firstOrNull { it.role?.equals("AlbumArtist", ignoreCase = true) == true }?.name

    private fun isSynthetic(title: String?): Boolean {
        if (title == null) return false
        // ">> Recent" and "[All]" count as synthetic. "Best [Live]" does not, because it has to
        // start with "[".
        return title.startsWith(">>") || (title.startsWith("[") && title.endsWith("]"))
    }

    // Picks the http resource with the highest score: sample rate × bit depth
    // (bit depth counted as at least 16) plus bitrate.
    private fun List<Res>.bestAudioRes(): Res? =
        filter { it.value?.startsWith("http", ignoreCase = true) == true }
            .maxByOrNull { res ->
                val resolution = (res.sampleFrequency?.toLong() ?: 0L) * (res.bitsPerSample?.toLong() ?: 0L).coerceAtLeast(16L)
                // Example: 96000 × 24 = 2,304,000, which beats 44100 × 16 = 705,600 before bitrate
                // is added. A missing bit depth counts as 16 and a missing sample rate counts as
                // 0. On a tie, maxByOrNull keeps the first resource.
                val bitrate = (res.bitrate?.toLong() ?: 0L)
                resolution + bitrate
            }

    // "http-get:*:audio/flac:DLNA.ORG_PN=...;DLNA.ORG_OP=..."
    // → Pair("audio/flac", {"DLNA.ORG_PN" to "...", "DLNA.ORG_OP" to "..."})
    private fun parseProtocolInfo(pi: String): Pair<String?, Map<String, String>> {
        // Index 2 is the MIME field and index 3 holds the DLNA parameters. A string with fewer
        // than four colon-separated fields gives an empty map.
        val parts = pi.split(":")
        val mime  = parts.getOrNull(2)
        val dlna  = parts.getOrNull(3)
            ?.split(";")
            ?.mapNotNull { kv ->
                val eq = kv.split("=", limit = 2)
                // With limit = 2, any "=" inside a value is kept. Segments that have no "=" are
                // dropped.
                if (eq.size == 2) eq[0] to eq[1] else null
            }
            ?.toMap()
            .orEmpty()
        return mime to dlna
    }

    // "0:04:26.234" → h:m:s with fractional seconds; null if malformed.
    private fun parseDidlDuration(s: String): kotlin.time.Duration? = runCatching {
        val parts = s.split(":")
        // "4:26" has only two fields and gives null. Non-numeric fields throw inside runCatching,
        // which also gives null.
        if (parts.size != 3) return@runCatching null
        val h = parts[0].toLong()
        val m = parts[1].toLong()
        val sec = parts[2].toDouble()
        // Example: "0:04:26.234" → (0 × 3600 + 4 × 60) × 1000 + 26234 = 266,234 ms. The fractional
        // milliseconds are truncated.
        val totalMs = (h * 3600 + m * 60) * 1000 + (sec * 1000).toLong()
        totalMs.toDuration(DurationUnit.MILLISECONDS)
    }.getOrNull()

    companion object {
        // These names are mapped to fields, or kept out on purpose, and are excluded from extras
        // by an exact-case match.
        private val HANDLED_KEYS = setOf(
            "title", "creator", "artist",
            "album", "albumArtURI", "genre",
            "date", "composer", "discNumber", "originalTrackNumber",
            "albumArtist",
        )
    }
}
