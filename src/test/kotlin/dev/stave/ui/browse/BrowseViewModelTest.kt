/*
 * Drives the browse view model against the stub media server. It loads container ids, waits for
 * the first state that is not Loading, and checks titles in order, including the "midebex:" ids
 * for search, artist albums, artist tracks, albums, random albums and album tracks. The play,
 * enqueue and play-next tests check the queue of the Renderer from Koin by waiting on its state
 * flow. Tests that change settings or the queue undo the change at the end, so the next test sees
 * the same library and an empty queue.
 */
package dev.stave.ui.browse

import dev.stave.data.SearchHistoryStore
import dev.stave.data.SettingsStore
import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState
import dev.stave.domain.renderer.Renderer
import dev.stave.testing.Stubs
import dev.stave.testing.awaitServer
import dev.stave.upnp.UpnpServiceHolder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin

class BrowseViewModelTest {
    /**
     * Starts the media server if needed and returns its UDN once discovery has found it.
     */
    private fun Koin.server() = run { Stubs.mediaServer(); get<UpnpServiceHolder>().awaitServer(Stubs.MEDIA_SERVER).udn }

    /** Loads [id] and waits for the answer. */
    private fun BrowseViewModel.open(udn: String, id: String): BrowseUiState {
        load(udn, id)
        // Loading states are skipped. The first Content or Error is returned, or a timeout is
        // thrown after 30 s.
        return runBlocking { withTimeout(30_000) { state.first { it !is BrowseUiState.Loading } } }
    }

    /**
     * assertIs fails the test when the load ends in anything but Content.
     */
    private fun BrowseViewModel.titles(udn: String, id: String) =
        assertIs<BrowseUiState.Content>(open(udn, id)).items.map { it.title }

    private fun BrowseViewModel.item(udn: String, id: String, title: String) =
        assertIs<BrowseUiState.Content>(open(udn, id)).items.first { it.title == title }

    private fun Renderer.awaitState(test: (PlaybackState) -> Boolean): PlaybackState =
        runBlocking { withTimeout(30_000) { state.first(test) } }

    @Test
    fun `J3 browse root to artist to album, and a server that is gone ends in Error`() = Stubs.stave {
        val udn = server()
        val vm = get<BrowseViewModel>()
        // Root children come back as artists in this order. The escaped quotes match an artist
        // name that contains quote marks.
        assertEquals(listOf("Aurora Tones", "Delta \"Q\" Quartet", "The Sine Waves"), vm.titles(udn, "0"))
        val artist = vm.item(udn, "0", "Aurora Tones")
        assertEquals(listOf("Morning Light", "Night Drive"), vm.titles(udn, artist.id))
        val album = vm.item(udn, artist.id, "Morning Light")
        // Tracks come back in album order, not title order: Dew follows Sunrise.
        assertEquals(listOf("Sunrise", "Dew", "Été Haze"), vm.titles(udn, album.id))

        // A UDN that discovery never found gives an Error state with a message for the user,
        // rather than a hang.
        val gone = vm.open("uuid:gone", "0")
        assertIs<BrowseUiState.Error>(gone)
        assertEquals("The music server isn't answering any more. Is it switched on?", gone.message)
        // retry() repeats the load that failed, so the same Error comes back.
        vm.retry()
        assertEquals(gone, runBlocking { withTimeout(30_000) { vm.state.first { it !is BrowseUiState.Loading } } })
    }

    @Test
    fun `J4 a search shows its buckets, a bucket expands, and the query is kept in the history`() = Stubs.stave {
        val udn = server()
        val vm = get<BrowseViewModel>()
        val history = get<SearchHistoryStore>()
        // The query goes into the history before the search. The test then checks that it is the
        // most recent entry and that clear() empties the list.
        history.add("sine")
        // Searching for "sine" gives one container per kind of match, each with its childCount.
        // The last bucket, tracks matched by artist, holds two tracks.
        val buckets = assertIs<BrowseUiState.Content>(vm.open(udn, "midebex:search:sine")).items
        assertEquals(
            listOf("Albums: artist" to 1, "Artists" to 1, "Tracks: title" to 1, "Tracks: artist" to 2),
            buckets.map { it.title to (it as DidlItem.Container).childCount },
        )
        assertEquals(listOf("A440", "Octave Up"), vm.titles(udn, buckets.last().id))
        assertEquals("sine", history.recent.value.first())
        history.clear()
        assertEquals(emptyList(), history.recent.value)
    }

    @Test
    fun `J5 an artist's albums and an album's tracks`() = Stubs.stave {
        val udn = server()
        val vm = get<BrowseViewModel>()
        assertEquals(listOf("Morning Light", "Night Drive"), vm.titles(udn, "midebex:artist-albums:Aurora Tones"))
        // encode() builds the album-tracks id from album and artist. Each track carries its disc
        // number, here one track on disc 1 and one on disc 2.
        val tracks = assertIs<BrowseUiState.Content>(vm.open(udn, AlbumTracksContainerId.encode("Night Drive", "Aurora Tones"))).items
        assertEquals(listOf("Neon Road" to 1, "Last Exit" to 2), tracks.map { it.title to (it as DidlItem.Track).discNumber })
    }

    @Test
    fun `random albums leave out the excluded genres, any of an album's genres`() = Stubs.stave {
        val udn = server()
        val vm = get<BrowseViewModel>()
        val settings = get<SettingsStore>()
        // With Electronic and Blues excluded, only one album is left, because an album that has
        // any excluded genre is dropped. The finally puts both genres back so other tests see
        // every album.
        runBlocking { settings.addExcludedGenre("Electronic"); settings.addExcludedGenre("Blues") }
        try {
            assertEquals(listOf("Morning Light"), vm.titles(udn, "midebex:random:albums:10"))
        } finally {
            runBlocking { settings.removeExcludedGenre("Electronic"); settings.removeExcludedGenre("Blues") }
        }
    }

    @Test
    fun `J6 play, enqueue and play next of a track change the renderer's queue`() = Stubs.stave {
        val udn = server()
        val vm = get<BrowseViewModel>()
        val renderer = get<Renderer>()
        val album = vm.item(udn, "midebex:artist-albums:Aurora Tones", "Morning Light")
        val tracks = assertIs<BrowseUiState.Content>(vm.open(udn, album.id)).items.filterIsInstance<DidlItem.Track>()
        val other = vm.item(udn, "midebex:artist-tracks:The Sine Waves", "A440") as DidlItem.Track
        val another = vm.item(udn, "midebex:artist-tracks:The Sine Waves", "Octave Up") as DidlItem.Track

        // Starting at index 1 puts the whole album in the queue and points at its second track.
        vm.playTrackInContext(tracks, 1)
        assertEquals(1, renderer.awaitState { it.queue == tracks }.queueIndex)
        vm.enqueueTrack(other)
        renderer.awaitState { it.queue == tracks + other }
        // Play-next inserts right after the current track at index 1, ahead of the earlier
        // enqueue: [t0, t1, another, t2, other].
        vm.playNextTrack(another)
        renderer.awaitState { it.queue == listOf(tracks[0], tracks[1], another, tracks[2], other) }
        // Clearing the queue lets the next test's queue checks start from empty.
        runBlocking { renderer.clearQueue() }
    }

    @Test
    fun `J7 play, enqueue and play next of a folder collect its tracks recursively`() = Stubs.stave {
        val udn = server()
        val vm = get<BrowseViewModel>()
        val renderer = get<Renderer>()
        val artist = vm.item(udn, "0", "Aurora Tones")
        val pure = vm.item(udn, "midebex:artist-albums:The Sine Waves", "Pure Frequencies")
        val blue = vm.item(udn, "midebex:album:Blue Hour", "Blue Hour")

        // Playing the artist container collects both albums' tracks, album by album, in browse
        // order.
        vm.playContainer(udn, artist.id)
        renderer.awaitState { it.queue.map { t -> t.title } == listOf("Sunrise", "Dew", "Été Haze", "Neon Road", "Last Exit") }
        // Pausing keeps the current track on Sunrise, so the play-next below inserts after index
        // 0.
        runBlocking { renderer.pause() }
        // Enqueueing Pure Frequencies appends its two tracks: 5 + 2 = 7.
        vm.enqueueContainer(udn, pure.id, pure.title)
        renderer.awaitState { it.queue.size == 7 }
        // Blue Hour's two tracks go right after the current track and ahead of the appended ones:
        // 7 + 2 = 9.
        vm.playNextContainer(udn, blue.id, blue.title)
        assertEquals(
            listOf("Sunrise", "Round Midnight Sine", "Sawtooth Swing", "Dew", "Été Haze", "Neon Road", "Last Exit", "A440", "Octave Up"),
            renderer.awaitState { it.queue.size == 9 }.queue.map { it.title },
        )
        runBlocking { renderer.clearQueue() }
    }

    @Test
    fun `J8 random tracks of a genre are all of that genre`() = Stubs.stave {
        val udn = server()
        val vm = get<BrowseViewModel>()
        val renderer = get<Renderer>()
        // The random pick for a genre covers every Electronic track here in any order, so the test
        // compares sets.
        vm.playRandomByGenre(udn, "Electronic")
        val queue = renderer.awaitState { it.queue.isNotEmpty() }.queue
        assertEquals(setOf("Neon Road", "Last Exit", "A440", "Octave Up"), queue.map { it.title }.toSet())
        assertTrue(queue.all { it.genre == "Electronic" })
        runBlocking { renderer.clearQueue() }
    }
}
