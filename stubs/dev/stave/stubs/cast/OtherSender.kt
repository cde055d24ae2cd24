package dev.stave.stubs.cast

// PART OF THE CHROMECAST STAND-IN (see CastReceiverStub.kt): another app's Cast sender, so that a Cast
// device on the isolated LAN has a session Stave did not start and can follow. It connects over TLS,
// launches the Default Media Receiver and loads a queue (QUEUE_LOAD) or a live stream (LOAD, streamType
// LIVE), then leaves; the receiver plays on. It can also print the receiver's status.
//
// Run (inside the namespace only):  stubs/lan.sh mvn -o -q test-compile exec:java \
//   -Dexec.mainClass=dev.stave.stubs.cast.OtherSender -Dexec.args="10.77.0.1 queue <url> <url> ..."
// Commands: <host[:port]> queue [--seconds N] <media url>...   (title, artist and album come from
//             .../<Artist>/<Album>/<NN Title>.<ext> paths, as the media-server stand-in serves them)
//           <host[:port]> live <stream url> <station name>
//           <host[:port]> status

import java.io.BufferedInputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import dev.stave.stubs.cast.CastWire.NS_CONNECTION
import dev.stave.stubs.cast.CastWire.NS_MEDIA
import dev.stave.stubs.cast.CastWire.NS_RECEIVER
import dev.stave.stubs.cast.CastWire.RECEIVER_ID

object OtherSender {
    /** Loads [urls] as a queue and returns the receiver's first MEDIA_STATUS entry. */
    fun playQueue(host: String, port: Int, urls: List<String>, seconds: Double? = null): JSONObject = Session(host, port).use { s ->
        val items = JSONArray(urls.map { url -> JSONObject().put("autoplay", true).put("media", trackMedia(url, seconds)) })
        s.media("QUEUE_LOAD", JSONObject().put("items", items).put("startIndex", 0).put("repeatMode", "REPEAT_OFF"))
    }

    /** Loads the live stream [url] of [station] and returns the receiver's MEDIA_STATUS entry. */
    fun playLive(host: String, port: Int, url: String, station: String): JSONObject = Session(host, port).use { s ->
        val media = JSONObject().put("contentId", url).put("contentType", "audio/mpeg").put("streamType", "LIVE")
            .put("metadata", JSONObject().put("metadataType", 0).put("title", station))
        s.media("LOAD", JSONObject().put("media", media).put("autoplay", true))
    }

    /** The receiver's status and, while the media app runs, its media status entry (null without media). */
    fun status(host: String, port: Int): Pair<JSONObject, JSONObject?> = Session(host, port).use { s ->
        val receiver = s.request(RECEIVER_ID, NS_RECEIVER, "GET_STATUS", JSONObject()).getJSONObject("status")
        val transport = receiver.optJSONArray("applications")?.optJSONObject(0)?.optString("transportId")
        receiver to transport?.let { t ->
            s.connect(t)
            s.request(t, NS_MEDIA, "GET_STATUS", JSONObject()).optJSONArray("status")?.optJSONObject(0)
        }
    }

    private fun trackMedia(url: String, seconds: Double?): JSONObject {
        val path = URI(url).path.split('/').map { URLDecoder.decode(it, "UTF-8") }
        val file = path.last()
        val metadata = JSONObject().put("metadataType", 3)
            .put("title", file.substringBeforeLast('.').replace(Regex("^[0-9-]+ "), ""))
            .put("artist", path.getOrNull(path.size - 3)).put("albumName", path.getOrNull(path.size - 2))
        val type = when (file.substringAfterLast('.').lowercase()) { "flac" -> "audio/flac"; "mp3" -> "audio/mpeg"; "ogg" -> "audio/ogg"; else -> "audio/*" }
        return JSONObject().put("contentId", url).put("contentType", type).put("streamType", "BUFFERED").put("metadata", metadata)
            .also { m -> seconds?.let { m.put("duration", it) } }
    }

    /** One sender connection: requests wait for the reply carrying their requestId. */
    private class Session(host: String, port: Int) : Closeable {
        private val id = "sender-other-${System.nanoTime() % 100000}"
        private val socket: SSLSocket
        private val replies = ConcurrentHashMap<Long, LinkedBlockingQueue<JSONObject>>()
        private var nextId = 1L
        private var transport: String? = null

        init {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            socket = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }.socketFactory.createSocket() as SSLSocket
            socket.connect(InetSocketAddress(host, port), 5_000)
            socket.startHandshake()
            thread(isDaemon = true, name = "other-sender") {
                runCatching {
                    val input = BufferedInputStream(socket.inputStream)
                    while (true) {
                        val f = CastWire.read(input) ?: break
                        val msg = JSONObject(f.text ?: continue)
                        // Frames whose requestId has no waiting request are dropped here,
                        // including the receiver's heartbeat PINGs, which this session never
                        // answers with PONG as a regular Cast sender does.
                        replies[msg.optLong("requestId", 0)]?.offer(msg)
                    }
                }
            }
            connect(RECEIVER_ID)
        }

        fun connect(destination: String) = send(destination, NS_CONNECTION, CastWire.json("CONNECT", JSONObject().put("origin", JSONObject())))

        fun send(destination: String, namespace: String, text: String) =
            CastWire.write(socket.outputStream, CastFrame(id, destination, namespace, text))

        fun request(destination: String, namespace: String, type: String, body: JSONObject): JSONObject {
            val requestId = nextId++
            val box = LinkedBlockingQueue<JSONObject>().also { replies[requestId] = it }
            send(destination, namespace, CastWire.json(type, body.put("requestId", requestId)))
            return box.poll(10, TimeUnit.SECONDS) ?: error("no answer to $type")
        }

        /** Launches the Default Media Receiver if needed, joins its transport and sends a media request. */
        fun media(type: String, body: JSONObject): JSONObject {
            val launched = request(RECEIVER_ID, NS_RECEIVER, "LAUNCH", JSONObject().put("appId", CastWire.DEFAULT_MEDIA_RECEIVER))
            val t = launched.getJSONObject("status").getJSONArray("applications").getJSONObject(0).getString("transportId")
            connect(t)
            transport = t
            val answer = request(t, NS_MEDIA, type, body)
            check(answer.optString("type") == "MEDIA_STATUS") { "$type answered ${answer.optString("type")}" }
            return answer.getJSONArray("status").getJSONObject(0)
        }

        override fun close() {
            runCatching {
                transport?.let { send(it, NS_CONNECTION, CastWire.json("CLOSE")) }
                send(RECEIVER_ID, NS_CONNECTION, CastWire.json("CLOSE"))
            }
            socket.close()
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val usage = "usage: OtherSender <host[:port]> queue [--seconds N] <url>... | live <url> <station> | status"
        val target = args.getOrNull(0) ?: error(usage)
        val host = target.substringBefore(':')
        val port = target.substringAfter(':', "8009").toInt()
        val result = when (args.getOrNull(1)) {
            "queue" -> {
                val seconds = args.indexOf("--seconds").takeIf { it >= 0 }?.let { args[it + 1].toDouble() }
                val rest = args.drop(2)
                playQueue(host, port, rest.filterIndexed { i, a -> a != "--seconds" && rest.getOrNull(i - 1) != "--seconds" }, seconds)
            }
            "live" -> playLive(host, port, args[2], args.getOrElse(3) { "Live" })
            "status" -> status(host, port).let { (r, m) -> JSONObject().put("receiver", r).put("media", m) }
            else -> error(usage)
        }
        println(result.toString(2))
    }
}
