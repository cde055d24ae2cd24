/*
 * Starts the test environment's helper processes once each, on first use, and runs the program's
 * own Koin graph around a test body. Each `by lazy` property starts its process the first time it
 * is read, so the no-result functions such as mediaServer() only read the property to trigger it,
 * and later calls reuse that same process. start() launches a class from the test classpath in a
 * child JVM through run(), which registers a shutdown hook that destroys each child when the test
 * JVM exits. stave() and playing() bracket a test with Koin start and stop and with the UPnP
 * holder's start and stop, and the extension functions block on discovery and on flows with
 * timeouts.
 */
package dev.stave.testing

import dev.stave.di.desktopModule
import dev.stave.di.sharedModule
import dev.stave.domain.model.DidlItem
import dev.stave.domain.model.MediaServer
import dev.stave.playback.VlcjLocalRenderer
import dev.stave.upnp.MediaCollector
import dev.stave.upnp.UpnpServiceHolder
import dev.stave.upnp.renderer.RendererCoordinator
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * The stand-ins of stubs/, each started in a process of its own inside the isolated LAN, and Stave's
 * own object graph as main() joins it.
 */
object Stubs {
    const val MEDIA_SERVER = "MinimServer[stave-stub]"

    /** The tagged tones, notes and lyrics of stubs/make-media.sh, made once. */
    val mediaDir: File by lazy {
        // The script runs only when the directory is missing, and an existing directory is reused
        // as it is. check() throws if the script exits non-zero. A lazy whose initializer throws
        // stores no value, so the next read runs the script again.
        File("target/stub-media").also { dir ->
            if (!dir.isDirectory) check(ProcessBuilder("bash", "stubs/make-media.sh", dir.path).inheritIO().start().waitFor() == 0)
        }
    }

    /**
     * Reading mediaDir first makes sure the media exists before the server process is given its
     * path.
     */
    private val mediaServer by lazy { start("dev.stave.stubs.mediaserver.MediaServerStub", mediaDir.path) }

    /** Makes sure the media-server stand-in runs. */
    fun mediaServer() {
        // Reading the lazy property is what starts the process; the value itself is discarded.
        mediaServer
    }

    /**
     * Unlike the media server, this process is waited on. The property yields its base URL only
     * after a TCP connect to the port succeeds, so callers can use the URL at once.
     */
    private val lyricsService by lazy {
        start("dev.stave.stubs.lyrics.LyricsStub", "stubs/dev/stave/stubs/lyrics/library")
        awaitPort(LAN_HOST, LYRICS_PORT)
        "http://$LAN_HOST:$LYRICS_PORT"
    }

    /** Makes sure the LRCLIB stand-in runs; its base URL, for the lyrics service setting. */
    fun lyricsService(): String = lyricsService

    private const val LAN_HOST = "10.77.0.1"
    private const val LYRICS_PORT = 9795

    /**
     * Tries to connect with a 500 ms timeout and pauses 200 ms between tries until one connect
     * succeeds. Once the deadline has passed, the next failure throws IllegalStateException. With
     * the default 20 000 ms and connects that time out, that is about 20000 / 700 ≈ 28 tries;
     * connects refused at once allow more.
     */
    private fun awaitPort(host: String, port: Int, timeoutMs: Long = 20_000) {
        val until = System.currentTimeMillis() + timeoutMs
        while (runCatching { Socket().use { it.connect(InetSocketAddress(host, port), 500) } }.isFailure) {
            check(System.currentTimeMillis() < until) { "nothing answers on $host:$port" }
            Thread.sleep(200)
        }
    }

    /** Starts [mainClass] of the test classpath in its own JVM, its output in [output] if given; it is stopped when the tests end. */
    fun start(mainClass: String, vararg args: String, output: File? = null): Process =
        run(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"), mainClass, *args, output = output)

    /** Starts [command], its output in [output] if given, else the tests' own; it is stopped when the tests end. */
    fun run(vararg command: String, output: File? = null): Process =
        ProcessBuilder(*command).apply { if (output == null) inheritIO() else redirectErrorStream(true).redirectOutput(output) }.start()
            .also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy(); p.waitFor() }) }

    /**
     * The friendly name passed to the renderer process with -f, and the name tests match among
     * discovered renderers.
     */
    const val RENDERER = "Test Renderer"

    /** Debian's gmediarender, a real UPnP MediaRenderer, playing into a GStreamer fake sink at the clock's pace. */
    private val renderer by lazy { run("gmediarender", "-f", RENDERER, "-I", "lan1", "--gstout-audiopipe=fakesink sync=true") }

    /** Makes sure the UPnP renderer runs. */
    fun renderer() {
        renderer
    }

    /** Starts Koin with the program's modules and the UPnP holder, runs [block], then shuts them down. */
    fun <T> stave(block: Koin.() -> T): T {
        // startKoin registers a global context, so only one stave block can run at a time.
        // stopKoin in finally lets the next test start a fresh graph.
        val koin = startKoin { modules(sharedModule, desktopModule) }.koin
        val holder = koin.get<UpnpServiceHolder>()
        // The holder starts before the block so discovery is already running while the test waits
        // for servers. In finally it is stopped before stopKoin.
        holder.start()
        try {
            return koin.block()
        } finally {
            holder.stop()
            stopKoin()
        }
    }

    /** [stave] for tests that play locally: the output coordinator and libVLC are released at the end. */
    fun <T> playing(block: Koin.() -> T): T = stave {
        // This inner finally runs before stave's own, so the coordinator and libVLC are released
        // while Koin and the UPnP holder are still up.
        try {
            block()
        } finally {
            get<RendererCoordinator>().dispose()
            get<VlcjLocalRenderer>().release()
        }
    }
}

/** Every track the media stand-in serves, in browse order (artist, album, track). */
fun Koin.stubTracks(): List<DidlItem.Track> {
    // Starts the media server if needed and waits for discovery to report it by friendly name. It
    // then collects every track under the root container "0", and check() fails if none came back.
    Stubs.mediaServer()
    val udn = get<UpnpServiceHolder>().awaitServer(Stubs.MEDIA_SERVER).udn
    return runBlocking { get<MediaCollector>().collectTracks(udn, "0") }.also { check(it.isNotEmpty()) }
}

/** The first value of this flow that [ok] accepts, waiting at most [timeoutMs]. */
fun <T> Flow<T>.await(timeoutMs: Long = 15_000, ok: (T) -> Boolean): T = runBlocking { withTimeout(timeoutMs) { first(ok) } }

/** The server named [name] once discovery has found it. */
fun UpnpServiceHolder.awaitServer(name: String, timeoutMs: Long = 20_000): MediaServer = runBlocking {
    // Waits for the first server list that contains the name, then picks that entry from it. If
    // discovery never reports the name, withTimeout throws TimeoutCancellationException after
    // timeoutMs.
    withTimeout(timeoutMs) { servers.first { list -> list.any { it.friendlyName == name } }.first { it.friendlyName == name } }
}
