package dev.stave.playback

import dev.stave.domain.renderer.RepeatMode
import dev.stave.testing.Stubs
import dev.stave.testing.await
import dev.stave.testing.stubTracks
import dev.stave.ui.events.UiEvents
import dev.stave.ui.nowplaying.NowPlayingViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class LocalPlaybackTest {
    @Test
    fun `J9 a queue from the media server plays through libVLC and each control changes the state`(): Unit = Stubs.playing {
        val album = stubTracks().filter { it.album == "Morning Light" } // Sunrise 4 s, Dew 3 s, Été Haze 5 s
        val vm = get<NowPlayingViewModel>()
        val s = vm.state
        vm.playTracks(album, 0)
        s.await { it.isPlaying && it.current == album[0] && it.position > 200.milliseconds }
        // Two presses move repeat from its starting mode to ALL, then to ONE.
        vm.cycleRepeat()
        s.await { it.repeatMode == RepeatMode.ALL }
        vm.cycleRepeat() // repeat one keeps the short tone playing while the controls are tried
        s.await { it.repeatMode == RepeatMode.ONE }

        vm.togglePlay()
        // A paused state is playing=false while not stopped. Its position must not move over the
        // 300 ms sleep.
        val paused = s.await { !it.isPlaying && !it.isStopped }
        Thread.sleep(300)
        assertEquals(paused.position, s.value.position)
        vm.togglePlay()
        s.await { it.isPlaying && it.position > paused.position }

        vm.next()
        s.await { it.isPlaying && it.current == album[1] }
        vm.previous()
        s.await { it.isPlaying && it.current == album[0] }
        // Skips to Été Haze, the 5 s track, which leaves room for the 3 s seek.
        vm.skipToQueueItem(2)
        s.await { it.isPlaying && it.current == album[2] && it.position > 100.milliseconds }
        vm.seekTo(3.seconds)
        Thread.sleep(400) // the ticker reads libVLC's clock again
        assertTrue(s.value.position >= 3.seconds, "position after the seek: ${s.value.position}")

        vm.setVolume(40)
        s.await { it.volumePercent == 40 }
        vm.bumpVolume(+1)
        // One step up from 40 lands on 45.
        s.await { it.volumePercent == 45 }

        vm.toggleShuffle()
        val shuffled = s.await { it.shuffleEnabled }
        assertEquals(album, shuffled.queue) // the current track is the last: nothing follows it to shuffle

        // Moving index 2 to 0 gives [Été Haze, Sunrise, Dew], and the index follows the current
        // track to 0.
        vm.moveInQueue(2, 0)
        s.await { it.queue == listOf(album[2], album[0], album[1]) && it.queueIndex == 0 }
        // Removing Sunrise at index 1 keeps Été Haze as the current track.
        vm.removeFromQueue(1)
        s.await { it.queue == listOf(album[2], album[1]) && it.current == album[2] }
        vm.stop()
        s.await { it.isStopped && !it.isPlaying }
        // Clearing also drops the current track.
        vm.clearQueue()
        s.await { it.queue.isEmpty() && it.current == null }
    }

    @Test
    fun `after the last track of the queue the state is no longer playing`() = Stubs.playing {
        val last = stubTracks().single { it.title == "A440" } // 2 s
        val s = get<NowPlayingViewModel>().state
        get<NowPlayingViewModel>().playTracks(listOf(last), 0)
        s.await { it.isPlaying }
        // Waits up to 10 s for the 2 s tone to end.
        s.await(10_000) { !it.isPlaying && it.isAtTrackEnd }
        // One second later the state is still not playing, and the current track is still the last
        // one.
        Thread.sleep(1_000)
        assertFalse(s.value.isPlaying)
        assertEquals(last, s.value.current)
    }

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    @Test
    fun `a track that can't be played is skipped with its message`(): Unit = Stubs.playing {
        val good = stubTracks().first { it.title == "Dew" }
        // Changes the file name in Dew's URL so the resource cannot be played.
        val missing = good.copy(id = "missing", title = "Missing", resourceUrl = good.resourceUrl.replace("Dew", "Missing"))
        val vm = get<NowPlayingViewModel>()
        // UNDISPATCHED starts collecting at once, before playTracks can post the message.
        val message = GlobalScope.async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(15_000) { get<UiEvents>().messages.first() }
        }
        vm.playTracks(listOf(missing, good), 0)
        // The message text uses curly quotes (U+2018, U+2019) and an em dash (U+2014).
        assertEquals("Couldn't play \u2018Missing\u2019 \u2014 skipped.", runBlocking { message.await() })
        // After the skip, the playable track plays.
        vm.state.await { it.isPlaying && it.current == good }
    }
}
