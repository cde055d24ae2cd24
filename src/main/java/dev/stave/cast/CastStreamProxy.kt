package dev.stave.cast

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Local HTTP relay that hands a track's stream to a Cast speaker group through this machine. */
class CastStreamProxy {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val routes = ConcurrentHashMap<String, String>()
    private val nextId = AtomicInteger()

    /**
     * Registers [upstream] and returns a URL on this machine's address as seen from
     * [deviceAddress] that relays it, or null when no such address or server is available.
     */
    @Synchronized
    fun proxyUrl(upstream: String, deviceAddress: String?): String? = try {
        val local = localAddressFacing(deviceAddress ?: return null) ?: return null
        val running = server?.takeIf { it.address.address == local } ?: start(local)
        val path = "/stream/${nextId.incrementAndGet()}"
        routes[path] = upstream
        URI("http", null, local.hostAddress, running.address.port, path, null, null).toString()
    } catch (e: Exception) {
        System.err.println("[MidebexCast/Proxy] proxyUrl failed: ${e.message}")
        null
    }

    /** Stops the server and forgets every registered stream. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
        routes.clear()
    }

    // Connecting a UDP socket only picks the route; nothing is sent.
    private fun localAddressFacing(deviceAddress: String): InetAddress? =
        DatagramSocket().use { socket ->
            socket.connect(InetAddress.getByName(deviceAddress), 8009)
            socket.localAddress.takeUnless { it.isAnyLocalAddress }
        }

    private fun start(local: InetAddress): HttpServer {
        stop()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "cast-stream-proxy").apply { isDaemon = true } }
        val created = HttpServer.create(InetSocketAddress(local, 0), 0)
        created.createContext("/stream/") { exchange -> relay(exchange) }
        created.executor = pool
        created.start()
        server = created
        executor = pool
        return created
    }

    private fun relay(exchange: HttpExchange) {
        try {
            val method = exchange.requestMethod
            val upstream = routes[exchange.requestURI.path]
            if (method != "GET" && method != "HEAD") {
                exchange.sendResponseHeaders(405, -1)
                return
            }
            if (upstream == null) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            val connection = URL(upstream).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.requestMethod = method
            exchange.requestHeaders.getFirst("Range")?.let { connection.setRequestProperty("Range", it) }
            try {
                val code = connection.responseCode
                for (name in listOf("Content-Type", "Content-Range", "Accept-Ranges")) {
                    connection.getHeaderField(name)?.let { exchange.responseHeaders.set(name, it) }
                }
                val length = connection.getHeaderField("Content-Length")?.toLongOrNull()
                if (method == "HEAD") {
                    length?.let { exchange.responseHeaders.set("Content-Length", it.toString()) }
                    exchange.sendResponseHeaders(code, -1)
                    return
                }
                // 0 asks the server for a chunked body when the upstream gave no length.
                exchange.sendResponseHeaders(code, when (length) { null -> 0; 0L -> -1; else -> length })
                val body = if (code >= 400) connection.errorStream else connection.inputStream
                body?.use { input -> exchange.responseBody.use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // The device often drops a connection mid-body when it seeks or stops.
            System.err.println("[MidebexCast/Proxy] relay ended: ${e.message}")
        } finally {
            exchange.close()
        }
    }
}
