/*
 * Converts one track to and from DIDL-Lite XML. encodeTrack fills a jupnp MusicTrack with a single
 * Res that carries the URL and audio details, and DIDLParser writes the XML. decodeFirstTrack
 * reads XML with the program's own DidlParser, takes the first track, and settles on one URL. If
 * there is no usable metadata, it builds a bare track from that URL. formatHms supplies the
 * duration text that the Res carries.
 */
package dev.stave.upnp.renderer

import dev.stave.domain.model.DidlItem
import dev.stave.net.UrlPolicy
import dev.stave.upnp.DidlParser
import java.net.URI
import org.jupnp.support.contentdirectory.DIDLParser
import org.jupnp.support.model.DIDLContent
import org.jupnp.support.model.DIDLObject
import org.jupnp.support.model.PersonWithRole
import org.jupnp.support.model.ProtocolInfo
import org.jupnp.support.model.Res
import org.jupnp.support.model.item.MusicTrack

/**
 * DIDL-Lite for a single track, both ways: the metadata Stave sends with SetAVTransportURI and
 * events from its own renderer, and the metadata it reads back from a renderer or a control point.
 */
object DidlLiteCodec {

    /** DIDL-Lite document holding [track] as one musicTrack item; empty for no track. */
    fun encodeTrack(track: DidlItem.Track?): String {
        // Null gives an empty string rather than an empty DIDL-Lite document.
        if (track == null) return ""
        // A missing MIME type becomes a wildcard, so the protocol info reads "http-get:*:*:*"; a
        // FLAC track gives "http-get:*:audio/flac:*".
        val res = Res(
            ProtocolInfo("http-get:*:${track.mimeType ?: "*"}:*"),
            track.size,
            track.duration?.let { formatHms(it.inWholeMilliseconds) },
            track.bitrate?.toLong(),
            track.resourceUrl,
        ).apply {
            sampleFrequency = track.sampleFrequency?.toLong()
            bitsPerSample = track.bitsPerSample?.toLong()
            nrAudioChannels = track.channels?.toLong()
        }
        val artists = listOfNotNull(
            track.artist?.let { PersonWithRole(it) },
            track.albumArtist?.let { PersonWithRole(it, "AlbumArtist") },
        )
        val item = MusicTrack(
            track.id, track.parentId, track.title, track.artist, track.album,
            null as PersonWithRole?, res,
        ).apply {
            // The album artist goes in with the role "AlbumArtist", so the two artists stay apart
            // in the XML.
            setArtists(artists.toTypedArray())
            track.genre?.let { setGenres(arrayOf(it)) }
            track.date?.let { date = it }
            track.trackNumber?.let { originalTrackNumber = it }
            // An art string that URI rejects is dropped inside runCatching, and the rest of the
            // item is still encoded.
            track.albumArtUri?.let { art ->
                runCatching { addProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI(URI(art))) }
            }
        }
        return DIDLParser().generate(DIDLContent().apply { addItem(item) })
    }

    /**
     * The first track in [didl], played from [uri] when the metadata carries no resource. Blank or
     * unreadable metadata still gives a track for a usable [uri]. With [requirePlayableUrl], a URL
     * that [UrlPolicy.isPlayableRemoteUrl] refuses gives null.
     */
    fun decodeFirstTrack(didl: String?, uri: String?, requirePlayableUrl: Boolean = true): DidlItem.Track? {
        // Blank XML, a parse failure and XML without a track all leave parsed as null, and the
        // code below falls back to uri.
        val parsed = didl?.takeIf { it.isNotBlank() }?.let { xml ->
            runCatching { DidlParser().parse(xml).filterIsInstance<DidlItem.Track>().firstOrNull() }.getOrNull()
        }
        // A non-blank resource URL in the metadata wins over uri. If both are null or blank, there
        // is no track.
        val url = parsed?.resourceUrl?.takeIf { it.isNotBlank() } ?: uri?.takeIf { it.isNotBlank() } ?: return null
        if (requirePlayableUrl && !UrlPolicy.isPlayableRemoteUrl(url)) return null
        return parsed?.copy(resourceUrl = url) ?: DidlItem.Track(
            id = url,
            parentId = "",
            title = (runCatching { URI(url).path }.getOrNull() ?: url.substringBefore('?')).trimEnd('/').substringAfterLast('/'),
            resourceUrl = url,
        )
    }

    /**
     * Hours are not padded. For 3_725_500 ms: 3725500/3600000 = 1, 3725500/60000 % 60 = 2,
     * 3725500/1000 % 60 = 5, and the remainder is 500, giving "1:02:05.500".
     */
    private fun formatHms(ms: Long): String =
        "%d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
}
