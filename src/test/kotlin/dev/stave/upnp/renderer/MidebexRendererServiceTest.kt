/*
 * Publishes the program's own UPnP renderer and drives it from a second jupnp stack in the same
 * JVM, which acts as a control point. The test finds a track on the stub server, starts the
 * renderer service and turns broadcast on. It waits until the control point's registry holds the
 * device under the UDN kept in settings. It then sends AVTransport, RenderingControl and
 * ConnectionManager actions and checks both the answers and the local libVLC renderer's state. The
 * steps must run in this order, because each relies on the transport state the one before it left.
 * In finally the second stack is shut down and broadcast is turned off.
 */
package dev.stave.upnp.renderer

import dev.stave.data.SettingsStore
import dev.stave.domain.model.DidlItem
import dev.stave.playback.VlcjLocalRenderer
import dev.stave.testing.Stubs
import dev.stave.testing.awaitServer
import dev.stave.upnp.BrowseResult
import dev.stave.upnp.ContentDirectoryClient
import dev.stave.upnp.UpnpServiceHolder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.jupnp.DefaultUpnpServiceConfiguration
import org.jupnp.UpnpServiceImpl
import org.jupnp.model.types.UDN
import org.jupnp.transport.spi.NetworkAddressFactory
import org.jupnp.transport.spi.StreamServer

class MidebexRendererServiceTest {
    @Test
    fun `J17 a control point plays a stand-in track on the published renderer`() = Stubs.stave {
        Stubs.mediaServer()
        val server = get<UpnpServiceHolder>().awaitServer(Stubs.MEDIA_SERVER)
        val track = runBlocking { get<ContentDirectoryClient>().searchTracksByAlbum(server.udn, "Morning Light") as BrowseResult.Success }
            .items.filterIsInstance<DidlItem.Track>().first { it.title == "Été Haze" }
        val settings = get<SettingsStore>()
        val local = get<VlcjLocalRenderer>()
        get<MidebexRendererService>().start()
        runBlocking { settings.setRendererBroadcastEnabled(true) }
        // A second UPnP stack in this JVM, as a control point only: it needs no HTTP server of its own.
        val other = UpnpServiceImpl(object : DefaultUpnpServiceConfiguration() {
            // Returning null for the stream server means this stack opens no HTTP listener of its
            // own.
            override fun createStreamServer(factory: NetworkAddressFactory?): StreamServer<*>? = null
        })
        other.startup()
        try {
            val cp = other.controlPoint
            cp.search()
            // The renderer's UDN only exists once broadcast is on, so the wait checks both that
            // the setting holds a UDN and that the device is registered under it.
            eventually("the published renderer") { settings.rendererUdn.value?.let { other.registry.getRemoteDevice(UDN.valueOf(it), true) } != null }
            val device = other.registry.getRemoteDevice(UDN.valueOf(settings.rendererUdn.value!!), true)

            // SetAVTransportURI with the codec's DIDL-Lite, followed by Play, must start local
            // playback of exactly that track.
            cp.call(device, "AVTransport", "SetAVTransportURI", "InstanceID" to "0", "CurrentURI" to track.resourceUrl, "CurrentURIMetaData" to DidlLiteCodec.encodeTrack(track))
            cp.call(device, "AVTransport", "Play", "InstanceID" to "0", "Speed" to "1")
            eventually("local playback") { local.state.value.isPlaying }
            assertEquals(track.resourceUrl to "Été Haze", local.state.value.current?.resourceUrl to local.state.value.current?.title)
            assertEquals("PLAYING", cp.call(device, "AVTransport", "GetTransportInfo", "InstanceID" to "0")["CurrentTransportState"])
            assertEquals(track.resourceUrl, cp.call(device, "AVTransport", "GetPositionInfo", "InstanceID" to "0")["TrackURI"])
            // Handling a command records when it came, so the monitor's value is above zero.
            assertTrue(get<ExternalControlMonitor>().lastCommandAtMs.value > 0)
            // An empty next URI is accepted without a failure.
            assertNull(cp.call(device, "AVTransport", "SetNextAVTransportURI", "InstanceID" to "0", "NextURI" to "", "NextURIMetaData" to "").failure)

            cp.call(device, "RenderingControl", "SetVolume", "InstanceID" to "0", "Channel" to "Master", "DesiredVolume" to "30")
            cp.call(device, "AVTransport", "Pause", "InstanceID" to "0")
            // Volume and pause are checked together, once both have reached the local renderer.
            eventually("paused at volume 30") { !local.state.value.isPlaying && local.state.value.volumePercent == 30 }
            assertEquals("PAUSED_PLAYBACK", cp.call(device, "AVTransport", "GetTransportInfo", "InstanceID" to "0")["CurrentTransportState"])

            val refused = cp.call(device, "AVTransport", "SetAVTransportURI", "InstanceID" to "0", "CurrentURI" to "http://localhost/x.flac", "CurrentURIMetaData" to "").failure
            // A localhost URL is refused with UPnP error 600 and the message shown here.
            assertEquals(600 to "The argument value is invalid. Only http or https addresses on another device can be played.", refused?.errorCode to refused?.message)

            val sinks = cp.call(device, "ConnectionManager", "GetProtocolInfo")["Sink"].orEmpty()
            // The Sink list is comma-separated, and FLAC over HTTP GET must be one of its entries.
            assertTrue("http-get:*:audio/flac:*" in sinks.split(","), sinks)

            // A control point waits for STOPPED before it sends the next track.
            cp.call(device, "AVTransport", "Play", "InstanceID" to "0", "Speed" to "1")
            // Playing on to the track's end must leave the transport STOPPED.
            eventually("the track's end") { local.state.value.isAtTrackEnd }
            assertEquals("STOPPED", cp.call(device, "AVTransport", "GetTransportInfo", "InstanceID" to "0")["CurrentTransportState"])
        } finally {
            other.shutdown()
            runBlocking { settings.setRendererBroadcastEnabled(false) }
        }
    }
}
