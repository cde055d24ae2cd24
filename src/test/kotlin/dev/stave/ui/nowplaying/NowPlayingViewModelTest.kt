/*
 * Runs the Now Playing view model on local playback inside Stubs.playing, so libVLC and the output
 * coordinator are released after each test. Each test starts playback, waits on the state flow for
 * the state it expects, then checks the queue, the sleep timer or a saved session. The session
 * test runs two playing blocks one after the other, so the second Koin graph reads back what the
 * first one saved.
 */
package dev.stave.ui.nowplaying

import dev.stave.data.SettingsStore
import dev.stave.domain.PartyMode
import dev.stave.playback.VlcjLocalRenderer
import dev.stave.testing.Stubs
import dev.stave.testing.await
import dev.stave.testing.stubTracks
import dev.stave.testing.awaitServer
import dev.stave.upnp.UpnpServiceHolder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

class NowPlayingViewModelTest {
    @Test
    fun `J8 party mode fills the queue with random tracks of the preferred server and plays`(): Unit = Stubs.playing {
        val all = stubTracks()
        val settings = get<SettingsStore>()
        // The preferred server is set first, and its UDN is then read back from the setting for
        // loadRandomTracks.
        runBlocking { settings.setPreferredServer(get<UpnpServiceHolder>().awaitServer(Stubs.MEDIA_SERVER).udn) }
        val vm = get<NowPlayingViewModel>()
        vm.loadRandomTracks(settings.preferredServerUdn.value!!, PartyMode.TRACK_COUNT)
        val s = vm.state.await { it.isPlaying }
        // 42 asked of a 9-track library: each track once (but excluded genres), in random order
        val excluded = settings.randomExcludedGenres.value.map { it.lowercase() }
        // The expected set is every track whose genre, lowercased, is not excluded. A track with
        // no genre tests null against the list and is always kept. URLs are compared sorted
        // because the queue order is random.
        val wanted = all.filterNot { it.genre?.lowercase() in excluded }
        assertEquals(wanted.map { it.resourceUrl }.sorted(), s.queue.map { it.resourceUrl }.sorted())
    }

    @Test
    fun `J10 the sleep timer counts minutes, cancels, and stops playback when it runs out`(): Unit = Stubs.playing {
        val vm = get<NowPlayingViewModel>()
        vm.playTracks(stubTracks().filter { it.album == "Morning Light" }, 0)
        vm.state.await { it.isPlaying }
        vm.startSleepTimer(30)
        assertEquals(30, vm.sleepTimerMinutesLeft.value)
        vm.cancelSleepTimer()
        assertEquals(null, vm.sleepTimerMinutesLeft.value)
        // startSleepTimer(0) has no minutes to count down, so playback stops right away and the
        // minutes left go back to null.
        vm.startSleepTimer(0) // no minutes left: the timer runs out at once
        vm.state.await { it.isStopped && !it.isPlaying }
        vm.sleepTimerMinutesLeft.await { it == null }
    }

    // libVLC called from its own event thread hangs in the restore's seek: fail instead of waiting forever
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    @Test
    fun `J12 the queue, index and position saved at exit come back at the next start and play on from there`() {
        // The first block plays the third track, pauses, seeks to 2 s and snapshots the session.
        // The block's result carries the album out to the second block.
        val album = Stubs.playing {
            val album = stubTracks().filter { it.album == "Morning Light" }
            val vm = get<NowPlayingViewModel>()
            vm.playTracks(album, 2)
            vm.state.await { it.isPlaying }
            // togglePlay pauses here, so the saved state is not playing.
            vm.togglePlay()
            vm.seekTo(2.seconds)
            vm.state.await { !it.isPlaying && it.position == 2.seconds }
            runBlocking { vm.snapshotSession() }
            album
        }
        Stubs.playing {
            val vm = get<NowPlayingViewModel>()
            vm.restoreSessionIfAny()
            // The restored state must match the queue, index 2 and position 2 s, and still be
            // paused.
            vm.state.await { it.queue == album && it.queueIndex == 2 && it.position == 2.seconds && !it.isPlaying }
            // playing the restored track seeks libVLC to the saved position, and the player still answers
            vm.togglePlay()
            vm.state.await { it.isPlaying }
            // A short wait gives libVLC time to report its time after the seek.
            Thread.sleep(300)
            val ms = get<VlcjLocalRenderer>().mediaPlayer.status().time()
            assertTrue(ms >= 2_000, "libVLC time after the restore: $ms")
            // previous() reaching index 1 shows that the player still answers after the restore.
            vm.previous()
            vm.state.await { it.isPlaying && it.queueIndex == 1 }
        }
    }
}
