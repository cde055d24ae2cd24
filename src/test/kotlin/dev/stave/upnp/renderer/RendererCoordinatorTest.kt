/*
 * Moves a queue between local libVLC playback and an external UPnP renderer process through
 * RendererCoordinator. The test starts the media server and the renderer, plays an album locally,
 * then picks an unknown UDN, the real renderer, and null in turn, checking where playback goes
 * each time. While playback is remote, it reads the renderer's transport state, track URI and
 * volume directly through the UPnP holder's control point, and it also reads the Now Playing view
 * model's observed session. Each action relies on the state confirmed by the wait before it.
 */
package dev.stave.upnp.renderer

import dev.stave.domain.model.DidlItem
import dev.stave.playback.VlcjLocalRenderer
import dev.stave.testing.Stubs
import dev.stave.testing.awaitServer
import dev.stave.ui.nowplaying.NowPlayingViewModel
import dev.stave.upnp.BrowseResult
import dev.stave.upnp.ContentDirectoryClient
import dev.stave.upnp.UpnpServiceHolder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class RendererCoordinatorTest {
    @Test
    fun `J13 the queue moves to the UPnP renderer, is driven there and comes back`() = Stubs.stave {
        Stubs.mediaServer()
        Stubs.renderer()
        val holder = get<UpnpServiceHolder>()
        val server = holder.awaitServer(Stubs.MEDIA_SERVER)
        val tracks = runBlocking { get<ContentDirectoryClient>().searchTracksByAlbum(server.udn, "Morning Light") as BrowseResult.Success }
            .items.filterIsInstance<DidlItem.Track>()
        // Waits until discovery lists the renderer by its friendly name, before its UDN is read.
        eventually("the renderer") { holder.renderers.value.any { it.friendlyName == Stubs.RENDERER } }
        val udn = holder.renderers.value.first { it.friendlyName == Stubs.RENDERER }.udn
        val device = holder.findDevice(udn)!!
        val cp = holder.controlPoint!!
        // These helpers read the renderer's current transport state and track URI over UPnP.
        fun transport() = cp.call(device, "AVTransport", "GetTransportInfo")["CurrentTransportState"]
        fun trackUri() = cp.call(device, "AVTransport", "GetPositionInfo")["TrackURI"]
        val coordinator = get<RendererCoordinator>()
        val local = get<VlcjLocalRenderer>()
        val nowPlaying = get<NowPlayingViewModel>()

        runBlocking { coordinator.load(tracks, 0, autoplay = true) }
        eventually("local playback") { coordinator.state.value.isPlaying }
        // Picking a UDN that no renderer has leaves playback local: there is no active remote, and
        // the first track keeps playing.
        runBlocking { coordinator.pick("uuid:00000000-0000-0000-0000-00000000dead") }
        assertNull(coordinator.activeRemoteUdn.value)
        assertEquals(tracks[0] to true, coordinator.state.value.current to coordinator.state.value.isPlaying)

        // Picking the real renderer moves the current track there and stops local playback.
        runBlocking { coordinator.pick(udn) }
        assertEquals(udn, coordinator.activeRemoteUdn.value)
        eventually("the first track playing on the renderer") { trackUri() == tracks[0].resourceUrl && transport() == "PLAYING" }
        eventually("Now Playing's stage live while the renderer drives it") { nowPlaying.observedSessionLive.value }
        assertFalse(local.state.value.isPlaying)

        runBlocking { coordinator.next() }
        eventually("the second track on the renderer") { trackUri() == tracks[1].resourceUrl }
        runBlocking { coordinator.pause() }
        eventually("the renderer paused") { transport() == "PAUSED_PLAYBACK" }
        runBlocking { coordinator.setVolume(40) }
        eventually("the renderer's volume") { cp.call(device, "RenderingControl", "GetVolume", "Channel" to "Master")["CurrentVolume"] == "40" }
        // Stopped here, then played on from another control point: at the track's end the queue moves on.
        runBlocking { coordinator.stop() }
        eventually("the renderer stopped") { transport() == "STOPPED" }
        Thread.sleep(5_000) // a while later: a stop so long after the last send is no longer taken as its echo
        cp.call(device, "AVTransport", "Play", "InstanceID" to "0", "Speed" to "1")
        // A Play sent by another control point plays the stopped track to its end. The coordinator
        // then sends the next track, the third, as CurrentURI.
        eventually("the third track sent after the second ended") { cp.call(device, "AVTransport", "GetMediaInfo")["CurrentURI"] == tracks[2].resourceUrl }

        // Picking null brings the queue back to local playback, at the index where the renderer
        // left it: 2.
        runBlocking { coordinator.pick(null) }
        assertNull(coordinator.activeRemoteUdn.value)
        assertEquals(tracks to 2, local.state.value.queue to local.state.value.queueIndex)
        // play() resumes locally on that third track.
        runBlocking { coordinator.play() }
        eventually("local playback of the third track") { coordinator.state.value.isPlaying && coordinator.state.value.current == tracks[2] }
    }
}
