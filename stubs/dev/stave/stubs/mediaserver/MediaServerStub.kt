package dev.stave.stubs.mediaserver

// A STAND-IN FOR MINIMSERVER, for tests and manual runs of Stave on the isolated LAN (stubs/lan.sh).
// It is not MinimServer: a jUPnP MediaServer:1 ("MinimServer[<name>]", manufacturer minimserver.com,
// model MinimServer) whose ContentDirectory answers Browse and Search from a folder of tagged FLAC
// files (stubs/make-media.sh makes one). Every answer is computed from that folder. Port 9790 serves the
// files and sidecars (.txt, .lrc) over HTTP with Range, and takes MinimServer's `rescan` command
// (POST "rescan" to /): it answers 200, leaves the network (ssdp:byebye), rescans the folder and comes
// back with the same UDN a few seconds later. The UPnP port (9791) takes the same POST.
//
// Run (inside the namespace only):  stubs/lan.sh mvn -o -q test-compile exec:java \
//   -Dexec.mainClass=dev.stave.stubs.mediaserver.MediaServerStub -Dexec.args="target/stub-media"
// Arguments: <media dir> [--name stave-stub] [--http-port 9790] [--upnp-port 9791] [--away-seconds 4]
//   [--interface lan0] (the LAN end it serves on) [--refuse-rescan] (a server that answers the rescan with 400)

import dev.stave.stubs.isolatedLanHost
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess
import org.jupnp.DefaultUpnpServiceConfiguration
import org.jupnp.UpnpServiceImpl
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder
import org.jupnp.model.DefaultServiceManager
import org.jupnp.model.message.StreamRequestMessage
import org.jupnp.model.message.StreamResponseMessage
import org.jupnp.model.message.UpnpRequest
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.meta.DeviceDetails
import org.jupnp.model.meta.DeviceIdentity
import org.jupnp.model.meta.LocalDevice
import org.jupnp.model.meta.LocalService
import org.jupnp.model.meta.ManufacturerDetails
import org.jupnp.model.meta.ModelDetails
import org.jupnp.model.types.UDADeviceType
import org.jupnp.model.types.UDN
import org.jupnp.protocol.ProtocolFactoryImpl
import org.jupnp.protocol.ReceivingSync
import org.jupnp.support.connectionmanager.ConnectionManagerService
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode
import org.jupnp.support.contentdirectory.ContentDirectoryException
import org.jupnp.support.model.BrowseFlag
import org.jupnp.support.model.BrowseResult
import org.jupnp.support.model.ProtocolInfo
import org.jupnp.support.model.ProtocolInfos
import org.jupnp.support.model.SortCriterion

/** ContentDirectory:1 over the current [MediaLibrary]; results keep the tree's order (sort criteria are ignored). */
class StubContentDirectory(private val library: () -> MediaLibrary) : AbstractContentDirectoryService(
    listOf("@id", "@parentID", "upnp:class", "dc:title", "dc:creator", "upnp:artist", "upnp:album", "upnp:genre",
        "dc:date", "upnp:originalTrackNumber", "upnp:originalDiscNumber", "dc:description", "res@duration"),
    emptyList(),
) {
    /**
     * The filter argument is not used, so every stored property comes back whatever the client
     * asks for, where the ContentDirectory spec has Filter limit which optional properties are
     * returned.
     */
    override fun browse(objectID: String, browseFlag: BrowseFlag, filter: String?, firstResult: Long, maxResults: Long,
                        orderby: Array<out SortCriterion>?): BrowseResult {
        val lib = library()
        val node = lib.find(objectID) ?: throw ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT)
        return if (browseFlag == BrowseFlag.METADATA) page(listOf(node), 0, 0) else page(node.children, firstResult, maxResults)
    }

    override fun search(containerId: String, searchCriteria: String?, filter: String?, firstResult: Long, maxResults: Long,
                        orderBy: Array<out SortCriterion>?): BrowseResult {
        val scope = library().find(containerId) ?: throw ContentDirectoryException(710, "No such container: $containerId")
        val test = try { parseCriteria(searchCriteria.orEmpty()) } catch (e: BadCriteria) {
            throw ContentDirectoryException(708, "Unsupported or invalid search criteria: ${e.message}")
        }
        return page(scope.descendants().filter(test).toList(), firstResult, maxResults)
    }

    /** StartingIndex / RequestedCount (0 = all) over [all]; TotalMatches is the size of [all]. */
    private fun page(all: List<Node>, start: Long, count: Long): BrowseResult {
        val from = start.coerceIn(0, all.size.toLong()).toInt()
        val to = if (count <= 0) all.size else minOf(all.size.toLong(), from + count).toInt()
        val slice = all.subList(from, to)
        return BrowseResult(didl(slice), slice.size.toLong(), all.size.toLong(), generation.toLong())
    }

    companion object {
        @Volatile var generation = 1
    }
}

class StubConnectionManager : ConnectionManagerService(ProtocolInfos(ProtocolInfo("http-get:*:audio/flac:*")), ProtocolInfos())

object MediaServerStub {
    private lateinit var mediaDir: File
    private lateinit var baseUrl: URI
    private lateinit var friendlyName: String
    private lateinit var udn: UDN
    private var awayMs = 4000L
    private var refuseRescan = false
    private val library = AtomicReference<MediaLibrary>()
    private lateinit var upnp: UpnpServiceImpl
    @Volatile private var device: LocalDevice? = null
    private val rescanning = AtomicBoolean(false)

    @JvmStatic
    fun main(args: Array<String>) {
        fun opt(name: String) = args.indexOf("--$name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        val positional = args.filterIndexed { i, a -> !a.startsWith("--") && args.getOrNull(i - 1)?.startsWith("--") != true }.firstOrNull()
            ?: run { System.err.println("usage: MediaServerStub <media dir> [--name N] [--http-port 9790] [--upnp-port 9791] [--away-seconds 4]"); exitProcess(2) }
        val name = opt("name") ?: "stave-stub"
        val httpPort = opt("http-port")?.toInt() ?: 9790
        val upnpPort = opt("upnp-port")?.toInt() ?: 9791
        awayMs = (opt("away-seconds")?.toDouble() ?: 4.0).times(1000).toLong()
        mediaDir = File(positional).absoluteFile
        require(mediaDir.isDirectory) { "no such folder: $mediaDir (make one with stubs/make-media.sh)" }

        val iface = opt("interface") ?: "lan0"
        val host = isolatedLanHost(iface, "stub")
        System.setProperty("org.jupnp.network.useInterfaces", iface)
        refuseRescan = "--refuse-rescan" in args
        baseUrl = URI("http://$host:$httpPort")
        friendlyName = "MinimServer[$name]"
        udn = UDN(UUID.nameUUIDFromBytes("stave MinimServer stand-in $name".toByteArray()))
        library.set(scan())

        startHttp(host, httpPort)
        upnp = object : UpnpServiceImpl(DefaultUpnpServiceConfiguration(upnpPort)) {
            // A POST of "rescan" to "/" on the UPnP port is taken like on the web port.
            override fun createProtocolFactory() = object : ProtocolFactoryImpl(this) {
                override fun createReceivingSync(message: StreamRequestMessage): ReceivingSync<*, *> {
                    val path = message.uri.path.orEmpty()
                    if (message.operation.method != UpnpRequest.Method.POST || (path != "/" && path != "")) {
                        return super.createReceivingSync(message)
                    }
                    return object : ReceivingSync<StreamRequestMessage, StreamResponseMessage>(upnpService, message) {
                        override fun executeSync(): StreamResponseMessage =
                            if (rescanCommand(inputMessage.bodyString.orEmpty())) StreamResponseMessage("OK\n")
                            else StreamResponseMessage(UpnpResponse.Status.BAD_REQUEST)
                    }
                }
            }
        }
        upnp.startup()
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { upnp.shutdown() } })
        register()
        println("[stub] $friendlyName udn=${udn.identifierString} UPnP port $upnpPort, media at $baseUrl/media/ (${library.get().trackCount} tracks)")
        Thread.currentThread().join()
    }

    private fun scan() = MediaLibrary(mediaDir, baseUrl, friendlyName)

    private fun register() {
        val binder = AnnotationLocalServiceBinder()
        @Suppress("UNCHECKED_CAST")
        val cd = binder.read(StubContentDirectory::class.java) as LocalService<StubContentDirectory>
        cd.setManager(object : DefaultServiceManager<StubContentDirectory>(cd, StubContentDirectory::class.java) {
            override fun createServiceInstance() = StubContentDirectory { library.get() }
        })
        @Suppress("UNCHECKED_CAST")
        val cm = binder.read(StubConnectionManager::class.java) as LocalService<StubConnectionManager>
        cm.setManager(DefaultServiceManager(cm, StubConnectionManager::class.java))
        val d = LocalDevice(
            DeviceIdentity(udn, 1800),
            UDADeviceType("MediaServer", 1),
            DeviceDetails(friendlyName, ManufacturerDetails("minimserver.com"),
                ModelDetails("MinimServer", "MinimServer stand-in for Stave tests", "2.3")),
            arrayOf<LocalService<*>>(cd, cm),
        )
        upnp.registry.addDevice(d)
        device = d
    }

    /** Takes MinimServer's `rescan` command: true if it was one (the rescan then runs in the background). */
    private fun rescanCommand(body: String): Boolean {
        if (refuseRescan || !body.trim().equals("rescan", ignoreCase = true)) return false
        if (!rescanning.compareAndSet(false, true)) return true // one is already running
        Thread {
            try {
                Thread.sleep(300)
                device?.let { println("[stub] rescan: leaving the network (ssdp:byebye)"); upnp.registry.removeDevice(it) }
                device = null
                val started = System.currentTimeMillis()
                library.set(scan())
                StubContentDirectory.generation++
                Thread.sleep((awayMs - (System.currentTimeMillis() - started)).coerceAtLeast(0))
                register()
                println("[stub] rescan: back with ${library.get().trackCount} tracks")
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                rescanning.set(false)
            }
        }.start()
        return true
    }

    private fun startHttp(host: String, port: Int) {
        val server = HttpServer.create(InetSocketAddress(host, port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                ex.use { handle(it) }
            } catch (e: Exception) {
                System.err.println("[stub] http ${ex.requestMethod} ${ex.requestURI}: $e")
            }
        }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.orEmpty()
        when {
            ex.requestMethod == "POST" && (path == "/" || path.isEmpty()) -> {
                val ok = rescanCommand(ex.requestBody.readNBytes(4096).toString(Charsets.UTF_8))
                reply(ex, if (ok) 200 else 400, if (ok) "OK\n" else "unknown command\n")
            }
            (ex.requestMethod == "GET" || ex.requestMethod == "HEAD") && path.startsWith("/media/") -> {
                val file = library.get().fileFor(path.removePrefix("/media/"))
                if (file == null) reply(ex, 404, "not found\n") else sendFile(ex, file)
            }
            else -> reply(ex, 404, "not found\n")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders["Content-Type"] = "text/plain; charset=utf-8"
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Serves [file] whole (200) or one byte range (206 with Content-Range); 416 for a range past the end. */
    private fun sendFile(ex: HttpExchange, file: File) {
        val size = file.length()
        ex.responseHeaders["Content-Type"] = when (file.extension.lowercase()) {
            "flac" -> "audio/flac"
            "txt", "lrc" -> "text/plain; charset=utf-8"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
        ex.responseHeaders["Accept-Ranges"] = "bytes"
        var start = 0L
        var end = size - 1
        var code = 200
        val range = Regex("""bytes=(\d*)-(\d*)""").matchEntire(ex.requestHeaders.getFirst("Range")?.trim().orEmpty())
        if (range != null && (range.groupValues[1].isNotEmpty() || range.groupValues[2].isNotEmpty())) {
            val (a, b) = range.destructured
            if (a.isEmpty()) {
                start = (size - b.toLong()).coerceAtLeast(0) // suffix: the last b bytes
            } else {
                start = a.toLong()
                if (b.isNotEmpty()) end = minOf(b.toLong(), size - 1)
            }
            if (start >= size || start > end) {
                ex.responseHeaders["Content-Range"] = "bytes */$size"
                ex.sendResponseHeaders(416, -1)
                return
            }
            code = 206
            ex.responseHeaders["Content-Range"] = "bytes $start-$end/$size"
        }
        val length = end - start + 1
        if (ex.requestMethod == "HEAD" || length <= 0) {
            ex.responseHeaders["Content-Length"] = "$length"
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, length)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n)
                left -= n
            }
        }
    }
}
