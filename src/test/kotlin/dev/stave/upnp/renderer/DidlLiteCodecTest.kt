/*
 * Unit tests for DidlLiteCodec that need no network and no Koin. A track must survive an encode
 * followed by a decode. A URL refused by the playable-URL rule must decode to null unless
 * requirePlayableUrl is false. Empty metadata must still give a track built from the URI alone.
 */
package dev.stave.upnp.renderer

import dev.stave.domain.model.DidlItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.milliseconds

class DidlLiteCodecTest {
    /**
     * The title holds & and <, so the round trip also checks XML escaping.
     */
    private val track = DidlItem.Track(
        id = "t1", parentId = "a1", title = "Tone & <Noise>",
        artist = "Alpha", albumArtist = "Alpha Band", album = "First", genre = "Jazz", date = "2001",
        trackNumber = 3, duration = 4_250.milliseconds,
        resourceUrl = "http://media.lan:9790/Alpha/First/03.flac", mimeType = "audio/flac", size = 1234L,
    )

    @Test
    fun `a track encodes and decodes back`() {
        val back = assertNotNull(DidlLiteCodec.decodeFirstTrack(DidlLiteCodec.encodeTrack(track), track.resourceUrl))
        assertEquals(
            listOf(track.id, track.parentId, track.title, track.artist, track.albumArtist, track.album, track.genre, track.date, track.resourceUrl, track.mimeType),
            listOf(back.id, back.parentId, back.title, back.artist, back.albumArtist, back.album, back.genre, back.date, back.resourceUrl, back.mimeType),
        )
        // The non-string fields are compared on their own: track number, duration in milliseconds
        // and size.
        assertEquals(listOf(3, 4_250.milliseconds, 1234L), listOf(back.trackNumber, back.duration, back.size))
    }

    @Test
    fun `a refused url comes back null unless the policy is off`() {
        // A localhost URL is refused under the default policy.
        val local = track.copy(resourceUrl = "http://localhost:8080/x.flac")
        val didl = DidlLiteCodec.encodeTrack(local)
        assertNull(DidlLiteCodec.decodeFirstTrack(didl, local.resourceUrl))
        assertNotNull(DidlLiteCodec.decodeFirstTrack(didl, local.resourceUrl, requirePlayableUrl = false))
    }

    @Test
    fun `blank metadata plays the uri alone`() {
        // With empty metadata, the title is the URI's last path segment, percent-decoded and
        // without its query: "my%20song.flac?x=1" gives "my song.flac".
        val bare = assertNotNull(DidlLiteCodec.decodeFirstTrack("", "http://media.lan/a/b/my%20song.flac?x=1"))
        assertEquals("my song.flac" to "http://media.lan/a/b/my%20song.flac?x=1", bare.title to bare.resourceUrl)
        // Null metadata with an empty URI gives null.
        assertNull(DidlLiteCodec.decodeFirstTrack(null, ""))
    }
}
