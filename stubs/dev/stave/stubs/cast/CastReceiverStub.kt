package dev.stave.stubs.cast

// A STAND-IN FOR A CHROMECAST (or, with --group, a Cast speaker group), for tests and manual runs of Stave
// on the isolated LAN (stubs/lan.sh). It is not a Cast device: it plays nothing and fetches nothing. It
// advertises `_googlecast._tcp` over mDNS (TXT fn = name, md = model, id) from its own LAN address only,
// and on TLS port 8009 (a self-signed certificate made at start with the JDK's keytool) speaks the Cast v2
// protocol as Stave's two Cast clients use it: the chromecast api-v2 library behind CastIntegration and the
// raw client of cast/raw. It answers the device-auth challenge, CONNECT/CLOSE, PING, the receiver's
// GET_STATUS/LAUNCH/STOP/SET_VOLUME, and the Default Media Receiver's LOAD, QUEUE_LOAD, PLAY, PAUSE, SEEK,
// STOP, GET_STATUS, QUEUE_GET_ITEM_IDS, QUEUE_GET_ITEMS, QUEUE_UPDATE, QUEUE_NEXT and QUEUE_PREV, and sends
// a MEDIA_STATUS to every connected sender on each change. Positions come from the clock: an item ends when
// its duration has passed (the duration the sender gave, else --item-seconds), and the queue moves on.
// OtherSender.kt plays a queue or a live stream on it as another app would.
//
// Run (inside the namespace only):  stubs/lan.sh mvn -o -q test-compile exec:java \
//   -Dexec.mainClass=dev.stave.stubs.cast.CastReceiverStub -Dexec.args="--name 'Stave Speaker'"
// Options: [--name "Stave Speaker"] [--model "Chromecast Audio"] [--group] (model "Google Cast Group",
//   default name "Stave Group", port 32187) [--port 8009] [--interface lan0] [--item-seconds 15]
//   [--volume 0.5] [--id <32 hex digits>]

import dev.stave.stubs.isolatedLanHost
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import dev.stave.stubs.cast.CastWire.NS_CONNECTION
import dev.stave.stubs.cast.CastWire.NS_DEVICE_AUTH
import dev.stave.stubs.cast.CastWire.NS_HEARTBEAT
import dev.stave.stubs.cast.CastWire.NS_MEDIA
import dev.stave.stubs.cast.CastWire.NS_RECEIVER
import dev.stave.stubs.cast.CastWire.RECEIVER_ID

object CastReceiverStub {
    @JvmStatic
    fun main(args: Array<String>) {
        fun opt(name: String) = args.indexOf("--$name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        val group = "--group" in args
        val name = opt("name") ?: if (group) "Stave Group" else "Stave Speaker"
        val model = opt("model") ?: if (group) "Google Cast Group" else "Chromecast Audio"
        val port = opt("port")?.toInt() ?: if (group) 32187 else 8009
        val id = opt("id") ?: UUID.nameUUIDFromBytes("stave cast stand-in $name".toByteArray()).toString().replace("-", "")

        val iface = opt("interface") ?: "lan0"
        val host = isolatedLanHost(iface, "cast-stub")

        val receiver = CastReceiver(name, opt("item-seconds")?.toDouble() ?: 15.0, opt("volume")?.toDouble() ?: 0.5)
        receiver.serve(host, port, id)

        val instance = "${model.replace(' ', '-')}-$id"
        val mdns = JmDNS.create(InetAddress.getByName(host), "stave-cast-$id")
        mdns.registerService(ServiceInfo.create("_googlecast._tcp.local.", instance, port, 0, 0, mapOf("id" to id, "fn" to name, "md" to model)))
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { mdns.unregisterAllServices(); mdns.close() } })
        println("[cast-stub] \"$name\" ($model) id=$id on $host:$port, announced as $instance")
        Thread.currentThread().join()
    }
}

/** The receiver: the Default Media Receiver app, its media session and queue, the volume, and the senders connected to it. */
class CastReceiver(private val name: String, private val itemSeconds: Double, initialVolume: Double) {
    private val lock = Any()
    private val connections = CopyOnWriteArrayList<Connection>()
    private val counter = AtomicInteger()
    private lateinit var key: PrivateKey
    private lateinit var certificate: ByteArray

    private var volume = initialVolume
    private var muted = false
    private var app: App? = null
    private var media: MediaSession? = null

    private class App(val sessionId: String, val transportId: String)

    private inner class Item(val itemId: Int, sent: JSONObject, val autoplay: Boolean) {
        val live = sent.optString("streamType") == "LIVE"
        /** Seconds the item plays; null for a live stream, which never ends. */
        val duration: Double? = if (live) null else sent.optDouble("duration").takeIf { it > 0 } ?: itemSeconds
        /** The media as the sender sent it, with the duration the stand-in plays it for. */
        val media: JSONObject = JSONObject(sent.toString()).also { m -> duration?.let { m.put("duration", it) } }
        val title: String get() = media.optJSONObject("metadata")?.optString("title").orEmpty()
        fun json() = JSONObject().put("itemId", itemId).put("autoplay", autoplay).put("media", media)
    }

    private inner class MediaSession(val id: Int, val items: MutableList<Item>, var index: Int, var repeat: String) {
        var state = "PLAYING"
        var idleReason: String? = null
        private var anchorPosition = 0.0
        private var anchorAt = System.currentTimeMillis()
        val current: Item get() = items[index]

        fun position(): Double {
            val p = if (state == "PLAYING") anchorPosition + (System.currentTimeMillis() - anchorAt) / 1000.0 else anchorPosition
            return current.duration?.let { p.coerceAtMost(it) } ?: p
        }
        fun moveTo(newState: String, at: Double = position()) {
            anchorPosition = at.coerceAtLeast(0.0)
            anchorAt = System.currentTimeMillis()
            state = newState
        }
        fun status(): JSONObject = JSONObject()
            .put("mediaSessionId", id).put("playbackRate", 1).put("playerState", state)
            .put("currentTime", position()).put("supportedMediaCommands", 12303)
            .put("volume", JSONObject().put("level", volume).put("muted", muted))
            .put("currentItemId", current.itemId).put("repeatMode", repeat).put("media", current.media)
            .also { s -> idleReason?.let { s.put("idleReason", it) } }
    }

    private inner class Connection(val socket: SSLSocket) {
        val out = BufferedOutputStream(socket.outputStream)
        /** Virtual connections opened with CONNECT: sender id to destination id. */
        val links: MutableSet<Pair<String, String>> = java.util.concurrent.ConcurrentHashMap.newKeySet()

        fun send(frame: CastFrame) {
            try { CastWire.write(out, frame) } catch (e: Exception) { runCatching { socket.close() } }
        }
        fun send(source: String, destination: String, namespace: String, text: String) = send(CastFrame(source, destination, namespace, text))
        fun linkedTo(destination: String) = links.any { it.second == destination }
    }

    fun serve(host: String, port: Int, id: String) {
        val context = tlsContext(id)
        val server = context.serverSocketFactory.createServerSocket() as SSLServerSocket
        server.reuseAddress = true
        server.bind(InetSocketAddress(host, port))
        thread(name = "cast-stub-accept", isDaemon = true) {
            while (true) {
                val socket = server.accept() as SSLSocket
                thread(name = "cast-stub-conn", isDaemon = true) { run(Connection(socket)) }
            }
        }
        thread(name = "cast-stub-clock", isDaemon = true) {
            while (true) {
                Thread.sleep(100)
                synchronized(lock) { tick() }
            }
        }
    }

    private fun run(c: Connection) {
        connections += c
        try {
            val input = BufferedInputStream(c.socket.inputStream)
            while (true) {
                val frame = CastWire.read(input) ?: break
                handle(c, frame)
            }
        } catch (e: Exception) {
            if (!c.socket.isClosed) println("[cast-stub] connection from ${c.socket.inetAddress.hostAddress} ended: ${e.message}")
        } finally {
            connections -= c
            runCatching { c.socket.close() }
        }
    }

    private fun handle(c: Connection, f: CastFrame) {
        when (f.namespace) {
            NS_DEVICE_AUTH -> c.send(CastFrame(RECEIVER_ID, f.source, NS_DEVICE_AUTH, binary = authReply(f.binary)))
            NS_CONNECTION -> when (JSONObject(f.text).optString("type")) {
                "CONNECT" -> c.links += f.source to f.destination
                "CLOSE" -> c.links -= f.source to f.destination
            }
            NS_HEARTBEAT -> if (JSONObject(f.text).optString("type") == "PING") c.send(f.destination, f.source, NS_HEARTBEAT, CastWire.json("PONG"))
            NS_RECEIVER, NS_MEDIA -> {
                val msg = JSONObject(f.text)
                val type = msg.optString("type")
                if ((f.source to f.destination) !in c.links) {
                    println("[cast-stub] $type from ${f.source} to ${f.destination} dropped: no CONNECT to it")
                    return
                }
                synchronized(lock) {
                    if (f.namespace == NS_RECEIVER) receiverRequest(c, f, type, msg) else mediaRequest(c, f, type, msg)
                }
            }
            else -> println("[cast-stub] nothing listens on ${f.namespace}")
        }
    }

    // ── urn:x-cast:com.google.cast.receiver ────────────────────────────────────────────────────────

    private fun receiverRequest(c: Connection, f: CastFrame, type: String, msg: JSONObject) {
        when (type) {
            "GET_STATUS" -> reply(c, f, msg, "RECEIVER_STATUS", receiverStatus())
            "LAUNCH" -> {
                if (msg.optString("appId") != CastWire.DEFAULT_MEDIA_RECEIVER) {
                    reply(c, f, msg, "LAUNCH_ERROR", JSONObject().put("reason", "NOT_FOUND"))
                    return
                }
                if (app == null) {
                    app = App(UUID.randomUUID().toString(), "web-${counter.incrementAndGet()}")
                    println("[cast-stub] launched the Default Media Receiver (transport ${app!!.transportId})")
                }
                reply(c, f, msg, "RECEIVER_STATUS", receiverStatus())
                broadcastReceiverStatus(except = c)
            }
            "STOP" -> {
                val running = app
                if (running == null || (msg.has("sessionId") && msg.optString("sessionId") != running.sessionId)) {
                    reply(c, f, msg, "INVALID_REQUEST", JSONObject().put("reason", "INVALID_SESSION_ID"))
                    return
                }
                media = null
                app = null
                println("[cast-stub] app stopped")
                connections.forEach { other ->
                    other.links.filter { it.second == running.transportId }.forEach { link ->
                        other.send(running.transportId, link.first, NS_CONNECTION, CastWire.json("CLOSE"))
                        other.links -= link
                    }
                }
                reply(c, f, msg, "RECEIVER_STATUS", receiverStatus())
                broadcastReceiverStatus(except = c)
            }
            "SET_VOLUME" -> {
                val v = msg.optJSONObject("volume") ?: JSONObject()
                if (v.has("level")) volume = v.getDouble("level").coerceIn(0.0, 1.0)
                if (v.has("muted")) muted = v.getBoolean("muted")
                println("[cast-stub] volume $volume${if (muted) " (muted)" else ""}")
                reply(c, f, msg, "RECEIVER_STATUS", receiverStatus())
                broadcastReceiverStatus(except = c)
            }
            else -> reply(c, f, msg, "INVALID_REQUEST", JSONObject().put("reason", "INVALID_COMMAND"))
        }
    }

    private fun receiverStatus(): JSONObject {
        val apps = JSONArray()
        app?.let { a ->
            apps.put(JSONObject()
                .put("appId", CastWire.DEFAULT_MEDIA_RECEIVER).put("displayName", "Default Media Receiver")
                .put("iconUrl", "").put("isIdleScreen", false).put("launchedFromCloud", false)
                .put("namespaces", JSONArray(listOf(NS_MEDIA, "urn:x-cast:com.google.cast.cac").map { JSONObject().put("name", it) }))
                .put("sessionId", a.sessionId).put("transportId", a.transportId)
                .put("statusText", media?.let { "Now Casting: ${it.current.title}" } ?: "Ready To Cast"))
        }
        return JSONObject().put("status", JSONObject()
            .put("applications", apps)
            .put("isActiveInput", false).put("isStandBy", false)
            .put("volume", JSONObject().put("controlType", "attenuation").put("level", volume).put("muted", muted).put("stepInterval", 0.05)))
    }

    private fun broadcastReceiverStatus(except: Connection?) {
        val text = CastWire.json("RECEIVER_STATUS", receiverStatus().put("requestId", 0))
        connections.filter { it !== except && it.linkedTo(RECEIVER_ID) }.forEach { it.send(RECEIVER_ID, "*", NS_RECEIVER, text) }
    }

    // ── urn:x-cast:com.google.cast.media (the Default Media Receiver) ──────────────────────────────

    private fun mediaRequest(c: Connection, f: CastFrame, type: String, msg: JSONObject) {
        val running = app
        if (running == null || f.destination != running.transportId) {
            println("[cast-stub] $type to ${f.destination} dropped: no such app transport")
            return
        }
        when (type) {
            "GET_STATUS" -> reply(c, f, msg, "MEDIA_STATUS", mediaStatus())
            "LOAD", "QUEUE_LOAD" -> {
                val sent = if (type == "LOAD") listOf(JSONObject().put("media", msg.optJSONObject("media")).put("autoplay", msg.optBoolean("autoplay", true)))
                    else msg.optJSONArray("items")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
                if (sent.isEmpty() || sent.any { it.optJSONObject("media")?.optString("contentId").isNullOrBlank() }) {
                    reply(c, f, msg, "LOAD_FAILED", JSONObject())
                    return
                }
                val items = sent.map { Item(counter.incrementAndGet(), it.getJSONObject("media"), it.optBoolean("autoplay", true)) }
                val start = if (type == "LOAD") 0 else msg.optInt("startIndex", 0).coerceIn(0, items.lastIndex)
                val session = MediaSession(counter.incrementAndGet(), items.toMutableList(), start, msg.optString("repeatMode", "REPEAT_OFF"))
                val autoplay = if (type == "LOAD") msg.optBoolean("autoplay", true) else items[start].autoplay
                session.moveTo(if (autoplay) "PLAYING" else "PAUSED", msg.optDouble("currentTime", 0.0).takeUnless { it.isNaN() } ?: 0.0)
                media = session
                items.forEach { println("[cast-stub] $type ${it.media.optString("contentId")} \"${it.title}\"${it.duration?.let { d -> " ${d}s" } ?: " (live)"}") }
                mediaChanged(c, f, msg)
            }
            else -> {
                val m = media
                if (m == null || msg.optInt("mediaSessionId") != m.id) {
                    reply(c, f, msg, "INVALID_REQUEST", JSONObject().put("reason", "INVALID_MEDIA_SESSION_ID"))
                    return
                }
                when (type) {
                    "PLAY" -> { m.moveTo("PLAYING"); mediaChanged(c, f, msg) }
                    "PAUSE" -> { m.moveTo("PAUSED"); mediaChanged(c, f, msg) }
                    "SEEK" -> {
                        val to = msg.optDouble("currentTime", m.position())
                        m.moveTo(when (msg.optString("resumeState")) { "PLAYBACK_START" -> "PLAYING"; "PLAYBACK_PAUSE" -> "PAUSED"; else -> m.state }, to)
                        mediaChanged(c, f, msg)
                    }
                    "STOP" -> {
                        m.moveTo("IDLE")
                        m.idleReason = "CANCELLED"
                        mediaChanged(c, f, msg)
                        media = null
                    }
                    "QUEUE_GET_ITEM_IDS" -> reply(c, f, msg, "QUEUE_ITEM_IDS", JSONObject().put("itemIds", JSONArray(m.items.map { it.itemId })))
                    "QUEUE_GET_ITEMS" -> {
                        val wanted = msg.optJSONArray("itemIds")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
                        reply(c, f, msg, "QUEUE_ITEMS", JSONObject().put("items", JSONArray(wanted.mapNotNull { w -> m.items.firstOrNull { it.itemId == w }?.json() })))
                    }
                    "QUEUE_UPDATE" -> {
                        var reordered = false
                        msg.optString("repeatMode").takeIf { it.isNotBlank() }?.let { mode ->
                            if (mode == "REPEAT_ALL_AND_SHUFFLE" && m.repeat != mode) reordered = true
                            m.repeat = mode
                        }
                        if (msg.optBoolean("shuffle", false)) reordered = true
                        if (reordered) {
                            val current = m.current
                            val rest = (m.items - current).shuffled()
                            m.items.clear(); m.items += current; m.items += rest
                            m.index = 0
                        }
                        val target = when {
                            msg.has("currentItemId") -> m.items.indexOfFirst { it.itemId == msg.optInt("currentItemId") }
                            msg.has("jump") -> m.index + msg.optInt("jump")
                            else -> m.index
                        }
                        if (target != m.index && target in m.items.indices) play(m, target, msg.optDouble("currentTime", 0.0).takeUnless { it.isNaN() } ?: 0.0)
                        mediaChanged(c, f, msg)
                        if (reordered) broadcastMedia(CastWire.json("QUEUE_CHANGE", JSONObject().put("requestId", 0).put("changeType", "UPDATE").put("itemIds", JSONArray(m.items.map { it.itemId }))), except = null)
                    }
                    "QUEUE_NEXT", "QUEUE_PREV" -> {
                        val step = if (type == "QUEUE_NEXT") 1 else -1
                        val target = (m.index + step).let { if (m.repeat.startsWith("REPEAT_ALL")) Math.floorMod(it, m.items.size) else it }
                        if (target in m.items.indices) play(m, target)
                        mediaChanged(c, f, msg)
                    }
                    else -> reply(c, f, msg, "INVALID_REQUEST", JSONObject().put("reason", "INVALID_COMMAND"))
                }
            }
        }
    }

    private fun play(m: MediaSession, index: Int, at: Double = 0.0) {
        m.index = index
        m.idleReason = null
        m.moveTo("PLAYING", at)
        println("[cast-stub] now playing ${m.current.media.optString("contentId")} \"${m.current.title}\"")
    }

    private fun mediaStatus(): JSONObject = JSONObject().put("status", JSONArray().also { a -> media?.let { a.put(it.status()) } })

    /** The requester gets its answer, every other sender on the transport the same status unasked. */
    private fun mediaChanged(c: Connection, f: CastFrame, msg: JSONObject) {
        val status = mediaStatus()
        reply(c, f, msg, "MEDIA_STATUS", status)
        broadcastMedia(CastWire.json("MEDIA_STATUS", JSONObject(status.toString()).put("requestId", 0)), except = c)
    }

    private fun broadcastMedia(text: String, except: Connection?) {
        val transport = app?.transportId ?: return
        connections.filter { it !== except && it.linkedTo(transport) }.forEach { it.send(transport, "*", NS_MEDIA, text) }
    }

    /** The clock: the current item ends when its duration has passed; the queue then moves on, or the session ends. */
    private fun tick() {
        val m = media ?: return
        val duration = m.current.duration ?: return
        if (m.state != "PLAYING" || m.position() < duration) return
        val next = when {
            m.repeat == "REPEAT_SINGLE" -> m.index
            m.index + 1 < m.items.size -> m.index + 1
            m.repeat.startsWith("REPEAT_ALL") -> 0
            else -> null
        }
        if (next != null) {
            play(m, next)
            broadcastMedia(CastWire.json("MEDIA_STATUS", mediaStatus().put("requestId", 0)), except = null)
        } else {
            println("[cast-stub] finished ${m.current.media.optString("contentId")}")
            m.moveTo("IDLE", duration)
            m.idleReason = "FINISHED"
            broadcastMedia(CastWire.json("MEDIA_STATUS", mediaStatus().put("requestId", 0)), except = null)
            media = null
        }
    }

    private fun reply(c: Connection, f: CastFrame, msg: JSONObject, type: String, body: JSONObject) {
        c.send(f.destination, f.source, f.namespace, CastWire.json(type, JSONObject(body.toString()).put("requestId", msg.optLong("requestId", 0))))
    }

    // ── TLS and device authentication ──────────────────────────────────────────────────────────────

    /** A self-signed RSA certificate made with the JDK's keytool into a throwaway PKCS#12 store. */
    private fun tlsContext(id: String): SSLContext {
        val dir = kotlin.io.path.createTempDirectory("cast-stub").toFile()
        val store = File(dir, "cast.p12")
        val password = UUID.randomUUID().toString()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val rc = ProcessBuilder(keytool, "-genkeypair", "-alias", "cast", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=$id", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", password, "-keypass", password)
            .redirectErrorStream(true).start().let { p -> p.inputStream.readBytes(); p.waitFor() }
        check(rc == 0) { "keytool failed ($rc)" }
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
        dir.deleteRecursively()
        key = ks.getKey("cast", password.toCharArray()) as PrivateKey
        certificate = ks.getCertificate("cast").encoded
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /**
     * DeviceAuthMessage {1 challenge, 2 response, 3 error}: a challenge is answered with an AuthResponse
     * {1 signature, 2 client_auth_certificate} signing the challenge with the device key; anything else
     * gets an AuthError {1 error_type = INTERNAL_ERROR}.
     */
    private fun authReply(payload: ByteArray?): ByteArray {
        val challenge = payload?.let { runCatching { CastWire.fields(it)[1] as? ByteArray }.getOrNull() }
            ?: return CastWire.message(3 to byteArrayOf(8, 0))
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(key); update(challenge); update(certificate) }.sign()
        return CastWire.message(2 to CastWire.message(1 to signature, 2 to certificate))
    }
}
