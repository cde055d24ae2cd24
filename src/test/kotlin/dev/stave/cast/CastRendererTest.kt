package dev.stave.cast

import dev.stave.playback.VlcjLocalRenderer
import dev.stave.testing.Stubs
import dev.stave.testing.awaitServer
import dev.stave.upnp.MediaCollector
import dev.stave.upnp.UpnpServiceHolder
import dev.stave.upnp.renderer.RendererCoordinator
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin

class CastRendererTest {
    @Test
    fun `J14 the queue plays on a Cast device, takes the controls, moves on when a track ends, and stays put when the device goes`() {
        // Six-second items make the second track end within the 20 s wait below. A volume of 0.42
        // is read back as 42 percent.
        val speaker = startStandIn("j14-speaker", CAST_STUB, "--name", "J14 Speaker", "--item-seconds", "6", "--volume", "0.42")
        try {
            castSession { tracks, cast, coordinator ->
                val device = cast.devices.awaitDevice("J14 Speaker")
                runBlocking {
                    // The picked id is "cast:" plus the device id. The same string is expected in
                    // activeRemoteUdn after the device disappears.
                    coordinator.pick("cast:${device.id}")
                    coordinator.load(tracks, 0)
                    device.awaitMedia("the first track playing") { it.contentId() == tracks[0].resourceUrl && it.optString("playerState") == "PLAYING" }
                    // The test waits for the first state whose volume is not 100, which must be
                    // the device's 0.42 shown as 42.
                    assertEquals(42, withTimeout(10_000) { coordinator.state.first { it.volumePercent != 100 } }.volumePercent)

                    coordinator.pause()
                    device.awaitMedia("a pause") { it.optString("playerState") == "PAUSED" }
                    coordinator.seekTo(2.seconds)
                    // The range allows for timing around the 2 s seek.
                    device.awaitMedia("a seek to 2 s") { it.optDouble("currentTime") in 1.9..2.2 }
                    coordinator.setVolume(30)
                    // 30 percent is expected to arrive as a receiver volume level of 0.3.
                    device.awaitReceiver("volume 0.3") { it.getJSONObject("volume").getDouble("level") == 0.3 }
                    coordinator.play()
                    device.awaitMedia("playing again") { it.optString("playerState") == "PLAYING" }
                    coordinator.next()
                    device.awaitMedia("the second track") { it.contentId() == tracks[1].resourceUrl }
                    // The longer timeout covers the six seconds the second track needs to play
                    // out.
                    device.awaitMedia("the third track after the second ended", timeoutMs = 20_000) {
                        it.contentId() == tracks[2].resourceUrl && it.optString("playerState") == "PLAYING"
                    }
                    assertEquals(2, coordinator.state.value.queueIndex)

                    // Stop hands the queue back to this computer; the device keeps its session, paused at the start.
                    coordinator.stop()
                    assertEquals(null, coordinator.activeRemoteUdn.value)
                    // A PAUSED state with currentTime under 0.5 s means the device went back to
                    // the start instead of dropping its session.
                    device.awaitMedia("a stop") { it.optString("playerState") == "PAUSED" && it.optDouble("currentTime") < 0.5 }
                    // Picking the device again puts the same queue back at index 2, still paused
                    // until play.
                    coordinator.pick("cast:${device.id}")
                    device.awaitMedia("the queue back, paused") { it.contentId() == tracks[2].resourceUrl && it.optString("playerState") == "PAUSED" }
                    coordinator.play()
                    device.awaitMedia("play after the stop") { it.contentId() == tracks[2].resourceUrl && it.optString("playerState") == "PLAYING" }

                    // destroy here, without waitFor, makes the device vanish while the coordinator
                    // still uses it.
                    speaker.destroy()
                    // The test first waits for discovery to drop the device, then for the Cast
                    // side to report that it is reconnecting.
                    withTimeout(15_000) { cast.devices.first { list -> list.none { it.id == device.id } } }
                    withTimeout(5_000) { cast.isReconnecting.first { it } }
                    // The coordinator keeps the vanished device selected, along with its queue and
                    // index.
                    assertEquals("cast:${device.id}", coordinator.activeRemoteUdn.value)
                    assertEquals(tracks, coordinator.state.value.queue)
                    assertEquals(2, coordinator.state.value.queueIndex)
                }
            }
        } finally {
            // Process.stop also waits for exit, which applies even after the destroy above.
            speaker.stop()
        }
    }

    @Test
    fun `J14 a speaker group is handed the proxy's URL, and a Range request through it returns the file's bytes`() {
        // Sixty-second items keep the first track playing throughout the Range check.
        val group = startStandIn("j14-group", CAST_STUB, "--group", "--name", "J14 Group", "--item-seconds", "60")
        try {
            castSession { tracks, cast, coordinator ->
                val device = cast.devices.awaitDevice("J14 Group")
                assertTrue(device.isGroup)
                runBlocking {
                    coordinator.pick("cast:${device.id}")
                    coordinator.load(tracks, 0)
                }
                val proxied = device.awaitMedia("a track playing") { it.optString("playerState") == "PLAYING" }.contentId()
                // A group is not given the media server's URL, so the content id must be the
                // proxy's.
                assertNotEquals(tracks[0].resourceUrl, proxied)

                // Maps the track URL back to its file: path "/media/x" becomes Stubs.mediaDir/x.
                val file = File(Stubs.mediaDir, URI(tracks[0].resourceUrl).path.removePrefix("/media/"))
                val connection = URL(proxied).openConnection() as HttpURLConnection
                // "bytes=100-299" is inclusive, so 200 bytes. copyOfRange(100, 300) excludes its
                // end and gives the same 200.
                connection.setRequestProperty("Range", "bytes=100-299")
                // 206 is HTTP Partial Content, the reply to an honoured Range request.
                assertEquals(206, connection.responseCode)
                assertContentEquals(file.readBytes().copyOfRange(100, 300), connection.inputStream.use { it.readBytes() })
            }
        } finally {
            group.stop()
        }
    }

    /** The program's object graph with three tracks of the media stand-in; the Cast side is shut down as main() does. */
    private fun castSession(block: Koin.(List<dev.stave.domain.model.DidlItem.Track>, CastIntegration, RendererCoordinator) -> Unit) = Stubs.stave {
        Stubs.mediaServer()
        val server = get<UpnpServiceHolder>().awaitServer(Stubs.MEDIA_SERVER)
        // take(3) supplies tracks[0] to tracks[2], which the tests index.
        val tracks = runBlocking { get<MediaCollector>().collectTracks(server.udn, "0") }.take(3)
        val cast = get<CastIntegration>()
        val coordinator = get<RendererCoordinator>()
        try {
            block(tracks, cast, coordinator)
        } finally {
            // Teardown runs in this order whether or not block threw.
            coordinator.dispose()
            get<VlcjLocalRenderer>().release()
            cast.release()
        }
    }
}
