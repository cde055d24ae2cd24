package dev.stave.cast

import dev.stave.cast.raw.RawCastObserver
import dev.stave.data.SettingsStore
import dev.stave.domain.model.DidlItem
import dev.stave.playback.LocalPlaybackGate
import dev.stave.playback.VlcjLocalRenderer
import dev.stave.stubs.cast.OtherSender
import dev.stave.testing.Stubs
import dev.stave.testing.awaitServer
import dev.stave.ui.nowplaying.NowPlayingViewModel
import dev.stave.upnp.MediaCollector
import dev.stave.upnp.UpnpServiceHolder
import dev.stave.upnp.renderer.RendererCoordinator
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.koin.core.Koin

class FollowCastTest {
    @Test
    fun `J15 following shows another sender's queue, takes Stave's controls, comes back after a restart, and shows radio titles`() {
        // Sixty-second items keep any track from ending during the test.
        val speaker = startStandIn("j15-speaker", CAST_STUB, "--name", "J15 Speaker", "--item-seconds", "60")
        val radio = startStandIn("j15-radio", RADIO_STUB, "--device", "J15 Speaker=$LAN_HOST:8009", "--port", "9797", "--song-seconds", "3600")
        try {
            // The tracks returned by the first run are reused to check titles in the second run.
            val tracks = following { tracks, observer, vm ->
                val device = observer.devices.awaitDevice("J15 Speaker")
                OtherSender.playQueue(device.host!!, device.port, tracks.map { it.resourceUrl })
                // observeOrRestore must report that following started.
                assertTrue(runBlocking { observer.observeOrRestore(device) })
                vm.tvTrack.await { it?.title == tracks[0].title }
                vm.tvState.await { s -> s.queue.map { it.title } == tracks.map { it.title } && s.queueIndex == 0 }

                vm.togglePlay()
                device.awaitMedia("a pause") { it.optString("playerState") == "PAUSED" }
                vm.togglePlay()
                device.awaitMedia("playing again") { it.optString("playerState") == "PLAYING" }
                vm.next()
                device.awaitMedia("the second track") { it.contentId() == tracks[1].resourceUrl }
                vm.tvTrack.await { it?.title == tracks[1].title }
                // The test waits for the followed volume of 50 before setting a new one.
                vm.tvState.await { it.volumePercent == 50 }
                vm.setVolume(42)
                // 42 percent is expected at the device as level 0.42.
                device.awaitReceiver("volume 0.42") { it.getJSONObject("volume").getDouble("level") == 0.42 }

                val settings = get<SettingsStore>()
                // Following saves the device id and its host, which the second run restores from.
                assertEquals(device.id, settings.followedCastId.value)
                assertEquals(device.host, settings.lastKnownHosts.value[device.id]?.host)
                // The program ends here without forgetting the follow.
                observer.teardownSession()
            }

            // The next start follows the saved device again, and a live stream shows the radio's titles.
            following { _, observer, vm ->
                observer.observing.await { it }
                vm.tvTrack.await { it?.title == tracks[1].title }
                // The volume set in the first run is shown again.
                vm.tvState.await { it.volumePercent == 42 }

                runBlocking { get<SettingsStore>().setMusicnowStatusUrl("http://$LAN_HOST:9797/status") }
                val device = observer.devices.awaitDevice("J15 Speaker")
                OtherSender.playLive(device.host!!, device.port, "http://$LAN_HOST:9797/live/stave-fm", "Stave FM")
                // The group query carries the device name, URL-encoded ("J15%20Speaker").
                val onAir = JSONObject(URL("http://$LAN_HOST:9797/status?group=J15%20Speaker").readText())
                assertEquals("Stave FM", onAir.getString("station"))
                // The title and artist come from the radio status, and the album shows the station
                // name. Thirty seconds allows for the status to be polled.
                vm.tvTrack.await(timeoutMs = 30_000) { it?.title == onAir.getString("title") && it.artist == onAir.getString("artist") && it.album == "Stave FM" }
                assertTrue(vm.observedIsLiveStream.value)
                // Unlike teardownSession above, disconnect ends following.
                observer.disconnect()
            }
        } finally {
            speaker.stop()
            radio.stop()
        }
    }

    @Test
    fun `J16 a local play while following asks first - dismiss keeps both, confirm stops following and plays here`() {
        val speaker = startStandIn("j16-speaker", CAST_STUB, "--name", "J16 Speaker", "--item-seconds", "60")
        try {
            following { tracks, observer, vm ->
                val gate = get<LocalPlaybackGate>()
                vm.playTracks(tracks.take(2), 0)
                // Local playback must be running before following starts, so the pause below can
                // be seen.
                vm.state.await { it.isPlaying }

                val device = observer.devices.awaitDevice("J16 Speaker")
                // Another sender plays tracks[2] alone on the speaker.
                OtherSender.playQueue(device.host!!, device.port, listOf(tracks[2].resourceUrl))
                assertTrue(runBlocking { observer.observeOrRestore(device) })
                // Following pauses the local playback.
                vm.state.await { !it.isPlaying }

                // A local play while following does not play yet. It raises the gate's
                // confirmation.
                vm.playTracks(listOf(tracks[2]), 0)
                gate.confirmVisible.await { it }
                // Dismissing hides the confirmation and leaves both sides as they were: still
                // following, local queue unchanged.
                gate.dismiss()
                assertFalse(gate.confirmVisible.value)
                assertTrue(observer.observing.value)
                assertEquals(tracks.take(2), vm.state.value.queue)

                vm.playTracks(listOf(tracks[2]), 0)
                gate.confirmVisible.await { it }
                // Confirming ends following and plays the chosen track here.
                gate.confirm()
                assertFalse(observer.observing.value)
                vm.state.await { it.queue == listOf(tracks[2]) && it.isPlaying }
                // The device keeps playing the other sender's track after Stave leaves.
                device.awaitMedia("the other sender's track playing on") { it.contentId() == tracks[2].resourceUrl && it.optString("playerState") == "PLAYING" }
            }
        } finally {
            speaker.stop()
        }
    }

    /** The program's object graph with three tracks of the media stand-in; shut down as main() does. */
    private fun following(block: Koin.(List<DidlItem.Track>, RawCastObserver, NowPlayingViewModel) -> Unit): List<DidlItem.Track> = Stubs.stave {
        Stubs.mediaServer()
        val server = get<UpnpServiceHolder>().awaitServer(Stubs.MEDIA_SERVER)
        val tracks = runBlocking { get<MediaCollector>().collectTracks(server.udn, "0") }.take(3)
        try {
            // get() resolves RawCastObserver and NowPlayingViewModel from the block's parameter
            // types.
            block(tracks, get(), get())
        } finally {
            // The graph is released in this order even when the block fails.
            get<RendererCoordinator>().dispose()
            get<VlcjLocalRenderer>().release()
            get<CastIntegration>().release()
        }
        // Returned as the result of Stubs.stave, so it becomes the result of following.
        tracks
    }

    /**
     * Blocks the test thread until the flow's value passes test, or throws after timeoutMs.
     */
    private fun <T> StateFlow<T>.await(timeoutMs: Long = 15_000, test: (T) -> Boolean): T =
        runBlocking { withTimeout(timeoutMs) { first(test) } }

    private companion object {
        /** The isolated LAN's first end (stubs/lan.sh), where the stand-ins serve. */
        const val LAN_HOST = "10.77.0.1"
    }
}
