/*
 * Maintains one CASTV2 control connection to a Cast receiver over TLS, exchanging length-prefixed
 * JSON messages and turning the receiver's replies into two observable flows. A call to connect
 * tears down any previous link, opens and handshakes the socket, starts the read and heartbeat
 * loops in a fresh scope, and sends CONNECT plus GET_STATUS to the receiver. Incoming frames pass
 * from readLoop through handleMessage to handleReceiverStatus, which attaches to a media app's
 * transport, and to handleMediaStatus, which rebuilds the published MediaStatus. Media and queue
 * commands only send once both a transportId and a non-zero mediaSessionId are known, so they
 * quietly do nothing until RECEIVER_STATUS and MEDIA_STATUS have arrived.
 */
package dev.stave.cast.raw

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.security.cert.X509Certificate
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Google Cast control-channel client over raw TLS (minimal CASTV2).
 *
 * It connects to a receiver, keeps the link alive with heartbeats, sends
 * media and queue commands, and exposes media status and queue events as
 * flows.
 *
 *  - RECEIVER_STATUS drives transport attach/detach. When a media app is
 *    running, RECEIVER_STATUS carries an application with a transportId;
 *    [handleReceiverStatus] opens that transport. When no app is reported
 *    while a session is attached, the transport is detached.
 *  - [QueueItemLite.durationSeconds] is nullable — queue items may carry no
 *    media object or no usable duration.
 *  - Attach is idempotent: the transport handshake is only re-sent when the
 *    reported transportId differs from the current one.
 *  - Receiver volume echoes are suppressed for a short window after a local
 *    [setVolume] so a stale status doesn't overwrite the local level.
 */
class RawCastClient(
    private val host: String,
    private val port: Int = 8009,
) {
    /**
     * Queue-related events parsed from media-namespace messages.
     */
    sealed interface QueueEvent {
        /**
         * Emitted by handleMediaStatus when a MEDIA_STATUS carries a non-zero mediaSessionId
         * different from the last published one, before the new status itself is published.
         */
        data class SessionChanged(val mediaSessionId: Int) : QueueEvent
        /** The receiver returned a list of known queue item ids. */
        data class ItemIds(val itemIds: List<Int>) : QueueEvent
        /** The receiver returned resolved queue items (metadata + durations). */
        data class Items(val items: List<QueueItemLite>, val fromStatusPush: Boolean = false) : QueueEvent
        /** The receiver pushed a QUEUE_CHANGE. */
        data class Change(val changeType: String, val itemIds: List<Int>) : QueueEvent
    }

    /**
     * Lightweight projection of a receiver queue item.
     *
     * [durationSeconds] is `null` when the item has no media block or no
     * positive, finite duration — callers should treat that as "unknown".
     */
    data class QueueItemLite(
        val itemId: Int,
        val contentId: String?,
        val title: String?,
        val artist: String?,
        val album: String?,
        val albumArtUrl: String?,
        val durationSeconds: Double?,
    )

    /**
     * Producers use tryEmit from the read loop, so the 256-slot buffer with DROP_OLDEST keeps
     * emission from ever suspending or failing; a collector that falls more than 256 events behind
     * silently loses the oldest ones, and with no replay a late subscriber sees only events
     * emitted after it subscribes.
     */
    private val _queueEvents = MutableSharedFlow<QueueEvent>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val queueEvents: SharedFlow<QueueEvent> = _queueEvents.asSharedFlow()

    /**
     * Snapshot of the attached media session as last seen. Every update builds a new instance by
     * copy or constructor from the previous value, so fields the receiver omits keep their last
     * value unless a handler deliberately clears them.
     */
    data class MediaStatus(
        val title: String? = null,
        val artist: String? = null,
        val album: String? = null,
        val albumArtUrl: String? = null,
        val contentId: String? = null,
        val duration: Double = 0.0,
        val currentTime: Double = 0.0,
        val playerState: String = "UNKNOWN",
        val mediaSessionId: Int = 0,
        val volume: Double = 1.0,
        val isMuted: Boolean = false,
        /**
         * True once a volume has been reported by the receiver or set locally,
         * so [volume] and [isMuted] are not just constructor defaults.
         */
        val volumeKnown: Boolean = false,
        val currentItemId: Int? = null,
        /**
         * Counter bumped every time a status update is applied, so collectors
         * see each push even when no other field changed.
         */
        val statusSeq: Long = 0L,
        /** Last `repeatMode` reported by the receiver; empty until known. */
        val repeatMode: String = "",
    )

    /**
     * StateFlow drops an update equal to the current value, which is why every handler bumps
     * statusSeq: two identical pushes still differ in statusSeq and both reach collectors.
     */
    private val _mediaStatus = MutableStateFlow(MediaStatus())
    val mediaStatus: StateFlow<MediaStatus> = _mediaStatus.asStateFlow()

    /**
     * Goes true after a successful handshake and back to false through disconnect, or through
     * markLost when the loops detect a dead link.
     */
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * The socket, its buffered streams and the scope are swapped together by connect and
     * disconnect; the loops compare their own socket against this field to tell whether they still
     * belong to the current connection.
     */
    @Volatile internal var socket: SSLSocket? = null
    @Volatile internal var output: OutputStream? = null
    @Volatile private var input: InputStream? = null
    @Volatile private var scope: CoroutineScope? = null
    /**
     * Destination id for media-namespace messages; null means no media app is attached, and every
     * media or queue command returns early while it is null.
     */
    @Volatile private var transportId: String? = null
    /** Epoch ms of the last message received — from any namespace, no filtering.
     *  Any traffic is proof the peer is alive; that's all the heartbeat
     *  watchdog needs. */
    @Volatile private var lastRxAt: Long = 0L
    /**
     * Only read and incremented inside nextRequestId under the instance lock, so concurrent
     * senders never get the same id.
     */
    private var requestId = 1
    /** Epoch ms of the last RECEIVER_STATUS payload from this peer. */
    @Volatile var lastReceiverStatusAt: Long = 0L
        private set

    @Volatile var verboseWireLog: Boolean = false

    /**
     * Any existing connection is torn down first, so calling this twice leaves only the newest
     * socket and scope alive. Failures during dial or handshake are rethrown to the caller after
     * cleanup; nothing is published as connected in that case.
     */
    suspend fun connect() = withContext(Dispatchers.IO) {
        disconnect()
        // Keep a local reference so the failure path below only clears the
        // state this attempt set itself.
        val localScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Published before the dial so a concurrent disconnect can cancel this attempt's scope.
        this@RawCastClient.scope = localScope
        System.err.println("$TAG connecting to $host:$port")

        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(PermissiveTrustManager), null)
        }
        // On failure the socket is closed explicitly so its native handle is
        // freed promptly instead of waiting for finalization.
        val s = sslContext.socketFactory.createSocket() as SSLSocket
        // Stored before connect so a concurrent disconnect can close it and unblock a hung dial or
        // handshake.
        this@RawCastClient.socket = s
        try {
            // The connect timeout bounds the dial; SO_TIMEOUT bounds the TLS
            // handshake and is then cleared for the long-lived read loop.
            s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            // Applied only after connect, because the dial itself is bounded by the connect
            // timeout argument.
            s.soTimeout = CONNECT_TIMEOUT_MS
            s.startHandshake()
            // Zero means reads block without limit; liveness is then judged by the heartbeat
            // watchdog instead of a socket timeout.
            s.soTimeout = 0
            output = BufferedOutputStream(s.getOutputStream())
            input = BufferedInputStream(s.getInputStream())
        } catch (t: Throwable) {
            // Preserve the original cause but null this@RawCastClient
            // fields so the client isn't holding a dead socket.
            try { s.close() } catch (_: Throwable) {}
            // Identity checks matter because a concurrent connect may already have installed its
            // own socket and scope, which must not be wiped by this attempt's failure.
            if (this@RawCastClient.socket === s) this@RawCastClient.socket = null
            if (this@RawCastClient.scope === localScope) this@RawCastClient.scope = null
            localScope.cancel() // defensive — nothing should have launched yet
            throw t
        }
        // Resetting this before the loops start is required: left at 0 or at an old connection's
        // value, the first watchdog check would see a quiet period far above RX_TIMEOUT_MS and
        // drop the fresh link at once.
        lastRxAt = System.currentTimeMillis()
        _connected.value = true
        System.err.println("$TAG TLS handshake OK — sending CONNECT + GET_STATUS")

        launchReadLoop(localScope, s)
        launchHeartbeatLoop(localScope, s)

        // Connection setup sequence
        sendJson(RECEIVER_ID, NS_CONNECTION, """{"type":"CONNECT","origin":{}}""")
        sendJson(RECEIVER_ID, NS_RECEIVER, """{"type":"GET_STATUS","requestId":${nextRequestId()}}""")
    }

    /**
     * Idempotent and usable from any thread: repeated calls just null already-null fields and
     * leave connected false.
     */
    fun disconnect() {
        // Only log when there is a connection to tear down.
        if (_connected.value || socket != null) {
            System.err.println("$TAG disconnecting from $host:$port")
        }
        // The scope is cancelled before the socket is closed; the loops check socket identity, so
        // nulling the socket also stops a heartbeat loop that wakes up after this point.
        scope?.cancel()
        scope = null
        // Closing the socket is what unblocks a read loop parked in a blocking read, since
        // cancellation alone cannot interrupt blocking I/O.
        try { socket?.close() } catch (_: Throwable) {}
        socket = null
        output = null
        input = null
        // Clearing the transport makes all media and queue commands no-ops until a new
        // RECEIVER_STATUS attaches again.
        transportId = null
        _connected.value = false
    }

    suspend fun play() = sendMediaCommand("PLAY")
    suspend fun pause() = sendMediaCommand("PAUSE")
    suspend fun stop() = sendMediaCommand("STOP")

    /**
     * Fractional seconds are written as a plain Kotlin Double, for example 42.5 becomes
     * "currentTime":42.5; it does nothing when no transport or session is known.
     */
    suspend fun seek(positionSeconds: Double) {
        val tid = transportId ?: return
        val msid = _mediaStatus.value.mediaSessionId
        if (msid == 0) return
        sendJson(tid, NS_MEDIA, """{"type":"SEEK","mediaSessionId":$msid,"currentTime":$positionSeconds,"requestId":${nextRequestId()}}""")
    }

    /**
     * Skip forward via the receiver's QUEUE_NEXT. No-op until a media session
     * is attached.
     */
    suspend fun next() {
        val tid = transportId ?: return
        val msid = _mediaStatus.value.mediaSessionId
        if (msid == 0) return
        sendJson(tid, NS_MEDIA, """{"type":"QUEUE_NEXT","mediaSessionId":$msid,"requestId":${nextRequestId()}}""")
    }

    suspend fun previous() {
        val tid = transportId ?: return
        val msid = _mediaStatus.value.mediaSessionId
        if (msid == 0) return
        sendJson(tid, NS_MEDIA, """{"type":"QUEUE_PREV","mediaSessionId":$msid,"requestId":${nextRequestId()}}""")
    }

    /**
     * Set volume level (0.0 to 1.0)
     */
    suspend fun setVolume(level: Double) {
        // Out-of-range input is clamped rather than rejected, for example 1.3 becomes 1.0 and -0.2
        // becomes 0.0.
        val clamped = level.coerceIn(0.0, 1.0)
        // Stamped before the optimistic local update so that any RECEIVER_STATUS handled from here
        // on falls inside the echo-suppression window.
        localVolumeSetAtMs = System.currentTimeMillis()
        _mediaStatus.value = _mediaStatus.value.copy(volume = clamped, volumeKnown = true)
        // Volume is a receiver-level setting, so it goes to the platform receiver and works even
        // with no media transport attached.
        sendJson(
            RECEIVER_ID, NS_RECEIVER,
            """{"type":"SET_VOLUME","volume":{"level":$clamped},"requestId":${nextRequestId()}}""",
        )
    }

    /**
     * Epoch ms of the last local [setVolume]. Receiver volume echoes are ignored
     * briefly after it so a stale status cannot overwrite the local level.
     */
    @Volatile
    private var localVolumeSetAtMs: Long = 0L

    /**
     * Request current media status on the attached media transport.
     * No-op until a transport is attached.
     */
    suspend fun requestMediaStatus() {
        val tid = transportId ?: return
        sendJson(tid, NS_MEDIA, """{"type":"GET_STATUS","requestId":${nextRequestId()}}""")
    }

    /** Re-query RECEIVER_STATUS. */
    suspend fun requestReceiverStatus() {
        // The reply is handled by handleReceiverStatus, which may attach to a newly started media
        // app or detach from an ended one.
        sendJson(RECEIVER_ID, NS_RECEIVER, """{"type":"GET_STATUS","requestId":${nextRequestId()}}""")
    }

    // ─── Queue observation ────────────────────────────────────────────────

    /**
     * Ask the receiver for the current list of queue item ids. The response
     * lands on [queueEvents] as [QueueEvent.ItemIds]. No-op until the media
     * session is attached. [msid] defaults to the last published session.
     */
    suspend fun requestQueueItemIds(msid: Int = _mediaStatus.value.mediaSessionId) {
        val tid = transportId ?: return
        if (msid == 0) return
        sendJson(tid, NS_MEDIA, """{"type":"QUEUE_GET_ITEM_IDS","mediaSessionId":$msid,"requestId":${nextRequestId()}}""")
    }

    /**
     * Ask the receiver to resolve a set of queue item ids into metadata + URL +
     * duration. The response lands on [queueEvents] as [QueueEvent.Items].
     */
    suspend fun requestQueueItems(itemIds: List<Int>) {
        // An empty list returns before any state is read, so no request is sent with an empty
        // itemIds array.
        if (itemIds.isEmpty()) return
        val tid = transportId ?: return
        val msid = _mediaStatus.value.mediaSessionId
        if (msid == 0) return
        // Ids are written as a bare JSON array body, for example listOf(3, 7) becomes "3,7" and
        // then "itemIds":[3,7].
        val idsJson = itemIds.joinToString(",")
        sendJson(tid, NS_MEDIA, """{"type":"QUEUE_GET_ITEMS","mediaSessionId":$msid,"itemIds":[$idsJson],"requestId":${nextRequestId()}}""")
    }

    /**
     * Set the receiver queue's `repeatMode` via QUEUE_UPDATE.
     */
    suspend fun setRepeatMode(mode: String) {
        val tid = transportId ?: return
        val msid = _mediaStatus.value.mediaSessionId
        if (msid == 0) return
        // JSONObject.quote adds the surrounding quotes and escapes the mode, so a value with
        // quotes or backslashes cannot break the payload.
        sendJson(tid, NS_MEDIA, """{"type":"QUEUE_UPDATE","mediaSessionId":$msid,"repeatMode":${JSONObject.quote(mode)},"requestId":${nextRequestId()}}""")
    }

    /**
     * Toggle the receiver queue's shuffle order via QUEUE_UPDATE.
     */
    suspend fun setShuffle(on: Boolean) {
        val tid = transportId ?: return
        val msid = _mediaStatus.value.mediaSessionId
        if (msid == 0) return
        sendJson(tid, NS_MEDIA, """{"type":"QUEUE_UPDATE","mediaSessionId":$msid,"shuffle":$on,"requestId":${nextRequestId()}}""")
    }

    /**
     * Ask the receiver to jump its current item pointer directly to a specific
     * queue item.
     */
    suspend fun queueJumpTo(itemId: Int) {
        val tid = transportId ?: return
        val msid = _mediaStatus.value.mediaSessionId
        if (msid == 0) return
        sendJson(
            tid,
            NS_MEDIA,
            """{"type":"QUEUE_UPDATE","mediaSessionId":$msid,"currentItemId":$itemId,"requestId":${nextRequestId()}}""",
        )
    }

    // ─── Internal ─────────────────────────────────────────────────────────

    private suspend fun sendMediaCommand(type: String) {
        val tid = transportId ?: return
        val msid = _mediaStatus.value.mediaSessionId
        if (msid == 0) return
        sendJson(tid, NS_MEDIA, """{"type":"$type","mediaSessionId":$msid,"requestId":${nextRequestId()}}""")
    }

    /**
     * Runs on the IO dispatcher because the write blocks. With no output stream the message is
     * dropped silently, and a write failure is swallowed, so callers never learn whether a send
     * reached the wire.
     */
    private suspend fun sendJson(destinationId: String, namespace: String, json: String) = withContext(Dispatchers.IO) {
        val out = output ?: return@withContext
        // Every outgoing message carries SENDER_ID as its source; the receiver's replies come back
        // addressed to it.
        val data = CastMessageCodec.encodeJson(
            sourceId = SENDER_ID,
            destinationId = destinationId,
            namespace = namespace,
            payloadUtf8 = json,
        )
        try {
            out.write(data)
            out.flush()
        } catch (_: IOException) {
            // Socket broken — read loop will detect and mark disconnected
        }
    }

    /**
     * Mark this client disconnected, but only if [sock] is still the active
     * socket. If [disconnect] already nulled [socket] or a newer socket
     * replaced it, nothing is changed so [_connected] isn't corrupted.
     */
    internal fun markLost(sock: SSLSocket?) {
        // A null sock never changes anything; only the loop that owns the current socket may flip
        // connected to false.
        if (sock != null && socket === sock) _connected.value = false
    }

    /**
     * Reads frames until cancelled or the stream fails; each frame is a 4-byte big-endian length
     * followed by that many bytes of encoded message. Every exit path other than cancellation ends
     * in markLost for this socket.
     */
    internal suspend fun readLoop(sock: SSLSocket) {
        val inp = input ?: return
        val lenBuf = ByteArray(4)
        try {
            while (coroutineContext.isActive) {
                // Read 4-byte length prefix — loop to handle partial TCP reads
                readFully(inp, lenBuf)
                // Big-endian assembly, for example bytes 00 00 01 2C give 0x12C, which is 300.
                val len = ((lenBuf[0].toInt() and 0xFF) shl 24) or
                          ((lenBuf[1].toInt() and 0xFF) shl 16) or
                          ((lenBuf[2].toInt() and 0xFF) shl 8) or
                          (lenBuf[3].toInt() and 0xFF)
                // A zero, negative or over-large length means the framing can no longer be
                // trusted, so the loop stops rather than reading a huge or nonsensical body; a
                // first byte of 0x80 or more yields a negative length and lands here.
                if (len <= 0 || len > 1_000_000) {
                    System.err.println("$TAG bad length prefix $len — marking connection lost")
                    markLost(sock)
                    break
                }

                val msgBuf = ByteArray(len)
                readFully(inp, msgBuf)

                // Any byte received is proof the peer is alive.
                lastRxAt = System.currentTimeMillis()

                // A frame the codec cannot decode is skipped, but it has already refreshed
                // lastRxAt, so it still counts as proof of life.
                val message = CastMessageCodec.decode(msgBuf) ?: continue

                handleMessage(message)
            }
        } catch (_: IOException) {
            // Stream closed or broken → mark disconnected; markLost gates on
            // socket identity so a newer connection isn't affected.
            markLost(sock)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than treated as a lost link, so disconnect's own
            // cancel never flips connected for a newer connection.
            throw e
        } catch (t: Throwable) {
            // Any other failure (e.g. a decoder exception) also ends the loop,
            // so the connection must be reported as lost.
            System.err.println("$TAG read loop died (${t.javaClass.simpleName}: ${t.message}) — marking connection lost")
            markLost(sock)
        }
    }

    /**
     * A single read may return fewer bytes than asked, for example 1 then 3 for the 4-byte prefix,
     * so this loops until the buffer is full. A return of -1 throws IOException, which readLoop
     * turns into markLost.
     */
    private fun readFully(inp: InputStream, buf: ByteArray) {
        var offset = 0
        while (offset < buf.size) {
            val n = inp.read(buf, offset, buf.size - offset)
            if (n < 0) throw IOException("End of stream")
            offset += n
        }
    }

    /**
     * Ping the receiver every [HEARTBEAT_INTERVAL_MS] and mark us disconnected
     * if nothing at all comes back within [RX_TIMEOUT_MS]. The watchdog trusts
     * ANY inbound traffic as proof of life (see [lastRxAt]), not only PONGs.
     */
    internal suspend fun heartbeatLoop(sock: SSLSocket) {
        while (coroutineContext.isActive) {
            delay(HEARTBEAT_INTERVAL_MS)
            // If disconnect() already nulled the socket, or a new socket
            // replaced it, stop heartbeating this one.
            if (socket !== sock) return

            val quietMs = System.currentTimeMillis() - lastRxAt
            if (quietMs > RX_TIMEOUT_MS) {
                System.err.println("$TAG nothing received for ${quietMs / 1000}s — marking connection lost")
                markLost(sock)
                // Close the socket so the blocked readFully() in the read loop
                // unwinds instead of waiting on a dead peer.
                try { sock.close() } catch (_: Throwable) {}
                return
            }
            // Pings go to the platform receiver; its replies land in the read loop, which
            // refreshes lastRxAt.
            sendJson(RECEIVER_ID, NS_HEARTBEAT, """{"type":"PING"}""")
        }
    }

    /**
     * Dispatch one decoded message by namespace. When [verboseWireLog] is on,
     * every non-heartbeat message is logged with its payload truncated to
     * 280 chars.
     */
    private suspend fun handleMessage(msg: CastMessageCodec.DecodedMessage) {
        // A payload that is not a JSON object is dropped silently; a message without a type gets
        // the empty string and matches no branch.
        val json = try { JSONObject(msg.payloadUtf8) } catch (_: Throwable) { return }
        val type = json.optString("type", "")

        if (verboseWireLog && msg.namespace != NS_HEARTBEAT) {
            val preview = if (msg.payloadUtf8.length > 280) {
                msg.payloadUtf8.take(280) + "…"
            } else {
                msg.payloadUtf8
            }
            System.err.println("$TAG rx ns=${msg.namespace.removePrefix("urn:x-cast:com.google.cast.")} type=$type payload=$preview")
        }

        // Messages in namespaces not listed here, or with unhandled types, are ignored after the
        // optional log line.
        when (msg.namespace) {
            NS_MEDIA -> when (type) {
                "MEDIA_STATUS" -> handleMediaStatus(json)
                "QUEUE_ITEM_IDS" -> {
                    val idsArr = json.optJSONArray("itemIds")
                    val ids = if (idsArr == null) {
                        emptyList()
                    } else {
                        (0 until idsArr.length()).mapNotNull {
                            // Entries that are missing or non-numeric become -1 and, like 0, are
                            // filtered out, so only positive ids are reported.
                            idsArr.optInt(it, -1).takeIf { id -> id > 0 }
                        }
                    }
                    _queueEvents.tryEmit(QueueEvent.ItemIds(ids))
                }
                // Resolved queue items arrive in the `items` array.
                "QUEUE_ITEMS" -> {
                    // A reply without an items array, or one where no entry parses, produces no
                    // event at all.
                    val itemsArr = json.optJSONArray("items")
                    if (itemsArr != null) {
                        val items = (0 until itemsArr.length()).mapNotNull {
                            parseQueueItem(itemsArr.optJSONObject(it))
                        }
                        if (items.isNotEmpty()) _queueEvents.tryEmit(QueueEvent.Items(items))
                    }
                }
                "QUEUE_CHANGE" -> {
                    // A QUEUE_CHANGE without a changeType is reported as ITEMS_CHANGED.
                    val changeType = json.optString("changeType", "ITEMS_CHANGED")
                    val idsArr = json.optJSONArray("itemIds")
                    val ids = if (idsArr == null) {
                        emptyList()
                    } else {
                        (0 until idsArr.length()).mapNotNull {
                            idsArr.optInt(it, -1).takeIf { id -> id > 0 }
                        }
                    }
                    _queueEvents.tryEmit(QueueEvent.Change(changeType, ids))
                }
            }
            NS_HEARTBEAT -> {
                // The PONG is addressed to whichever endpoint sent the PING, not always to the
                // platform receiver.
                if (type == "PING") sendJson(msg.sourceId, NS_HEARTBEAT, """{"type":"PONG"}""")
            }
            NS_CONNECTION -> {
                if (type == "CLOSE") {
                    System.err.println("$TAG transport session CLOSE from ${msg.sourceId}")
                    // The transport the media session lived on is gone. Drop the stale
                    // tid, reset the media state (keeping volume) and bump statusSeq
                    // so collectors see the change.
                    transportId = null
                    // Built from constructor defaults, so metadata, session id, current item and
                    // repeatMode are cleared; after this, media commands return early until a new
                    // attach and MEDIA_STATUS arrive.
                    val prev = _mediaStatus.value
                    _mediaStatus.value = MediaStatus(
                        volume = prev.volume,
                        isMuted = prev.isMuted,
                        volumeKnown = prev.volumeKnown,
                        statusSeq = prev.statusSeq + 1,
                    )
                }
            }
            NS_RECEIVER -> {
                if (type == "RECEIVER_STATUS") handleReceiverStatus(json)
            }
        }
    }

    /**
     * Records the receipt time, applies the receiver's volume unless a local change is still
     * fresh, then either detaches when no app is running or attaches to the chosen app's
     * transport.
     */
    private suspend fun handleReceiverStatus(json: JSONObject) {
        val status = json.optJSONObject("status") ?: return
        lastReceiverStatusAt = System.currentTimeMillis()

        val vol = status.optJSONObject("volume")
        // localVolumeSetAtMs starts at 0, so before any local setVolume this difference is huge
        // and the receiver's level is always applied.
        val msSinceLocalSet = System.currentTimeMillis() - localVolumeSetAtMs
        // Suppression example: setVolume at t=10000 ms, then a status at 11000 (1000 ms later) is
        // ignored, while one at 12000 (2000 ms, above 1500) is applied.
        if (vol != null && msSinceLocalSet > VOLUME_ECHO_SUPPRESS_MS) {
            _mediaStatus.value = _mediaStatus.value.copy(
                volume = vol.optDouble("level", 1.0),
                isMuted = vol.optBoolean("muted", false),
                volumeKnown = true,
            )
        }

        val apps = status.optJSONArray("applications")
        if (apps == null || apps.length() == 0) {
            // No running app: detach only if a transport or a live session
            // is still being shown.
            val ms = _mediaStatus.value
            // An IDLE session with no transport counts as already detached, which keeps repeated
            // empty statuses from bumping statusSeq each time.
            val hasSession =
                transportId != null || (ms.mediaSessionId != 0 && ms.playerState != "IDLE")
            if (hasSession) {
                System.err.println(
                    "$TAG RECEIVER_STATUS reports no running media app — session ended; detaching transport",
                )
                transportId = null
                // Bump statusSeq so collectors see the detach.
                _mediaStatus.value = _mediaStatus.value.copy(
                    currentTime = 0.0,
                    playerState = "IDLE",
                    statusSeq = _mediaStatus.value.statusSeq + 1,
                )
            }
            return
        }

        // Prefer the FIRST application whose namespaces include the media
        // namespace; fall back to apps[0] if no such app is present.
        val appArray = (0 until apps.length()).map { apps.getJSONObject(it) }
        // A fallback to the first app means a non-media app can still be attached when no app
        // lists the media namespace.
        val app = appArray.firstOrNull { a ->
            a.optJSONArray("namespaces")?.let { nsArr ->
                (0 until nsArr.length()).any { nsArr.getJSONObject(it).optString("name") == NS_MEDIA }
            } == true
        } ?: apps.getJSONObject(0)
        val tid = app.optString("transportId", "")
        val appId = app.optString("appId", "")
        val displayName = app.optString("displayName", "")
        // An app without a transportId leaves the current attachment, if any, unchanged.
        if (tid.isBlank()) {
            System.err.println("$TAG RECEIVER_STATUS app has no transportId — appId=$appId displayName=$displayName")
            return
        }

        // Skipping an unchanged transportId keeps repeated RECEIVER_STATUS pushes from resending
        // CONNECT and GET_STATUS.
        if (tid == transportId) return // already attached
        System.err.println("$TAG attaching to media-app transport tid=$tid appId=$appId displayName=$displayName")

        // Set before sending so that media commands issued concurrently already target the new
        // transport.
        transportId = tid
        sendJson(tid, NS_CONNECTION, """{"type":"CONNECT","origin":{}}""")
        // The MEDIA_STATUS reply supplies the mediaSessionId that media and queue commands
        // require.
        sendJson(tid, NS_MEDIA, """{"type":"GET_STATUS","requestId":${nextRequestId()}}""")
    }

    /**
     * Only the first status entry is used. Missing fields fall back to the previous values, and an
     * empty status array means the session has ended.
     */
    private fun handleMediaStatus(json: JSONObject) {
        val statusArray = json.optJSONArray("status") ?: return
        if (statusArray.length() == 0) {
            val prev = _mediaStatus.value
            // An empty array resets position and state to IDLE but keeps metadata and the session
            // id.
            _mediaStatus.value = prev.copy(currentTime = 0.0, playerState = "IDLE", statusSeq = prev.statusSeq + 1)
            return
        }

        val prev = _mediaStatus.value
        val s = statusArray.getJSONObject(0)
        // Both a missing and a blank playerState keep the previous state.
        val ps = s.optString("playerState", prev.playerState).takeIf { it.isNotBlank() } ?: prev.playerState
        // Keep the previous repeatMode when the receiver omits it.
        val repeatMode = s.optString("repeatMode").takeIf { it.isNotBlank() } ?: prev.repeatMode
        val ct = s.optDouble("currentTime", prev.currentTime)
        // A reported 0 is treated as absent, so the published session id never goes back to 0
        // here; only a transport CLOSE resets it.
        var msid = s.optInt("mediaSessionId", prev.mediaSessionId)
        if (msid == 0) msid = prev.mediaSessionId

        // A new media session id: announce it to queue observers.
        if (msid != 0 && msid != prev.mediaSessionId) {
            _queueEvents.tryEmit(QueueEvent.SessionChanged(msid))
        }

        // A missing or non-positive currentItemId keeps the previous item.
        val ciiDirect = s.optInt("currentItemId", -1)
        val ci: Int? = if (ciiDirect > 0) ciiDirect else prev.currentItemId

        val itemsArr = s.optJSONArray("items")
        if (itemsArr != null) {
            val itemsList = (0 until itemsArr.length()).mapNotNull { parseQueueItem(itemsArr.optJSONObject(it)) }
            // Items from a status push are flagged, so collectors can tell them from a
            // QUEUE_GET_ITEMS reply.
            if (itemsList.isNotEmpty()) _queueEvents.tryEmit(QueueEvent.Items(itemsList, fromStatusPush = true))
        }

        val media = s.optJSONObject("media")
        // Without a media block only position, state, session, item and repeatMode change;
        // metadata, duration and volume stay as they were.
        if (media == null) {
            _mediaStatus.value = prev.copy(
                currentTime = ct, playerState = ps, mediaSessionId = msid,
                currentItemId = ci, statusSeq = prev.statusSeq + 1, repeatMode = repeatMode,
            )
            return
        }

        // A missing or blank contentId is treated as the same item as before.
        val cid = media.optString("contentId").takeIf { it.isNotBlank() } ?: prev.contentId
        // A new item without a duration (a live stream) has none; only the same item keeps the last one.
        val dur = media.optDouble("duration", if (cid == prev.contentId) prev.duration else 0.0)

        val metadata = media.optJSONObject("metadata")
        val title = metadata?.optString("title")?.takeIf { it.isNotBlank() } ?: prev.title
        // Artist falls back to albumArtist, then to the previous artist.
        val artist = metadata?.optString("artist")?.takeIf { it.isNotBlank() }
            ?: metadata?.optString("albumArtist")?.takeIf { it.isNotBlank() }
            ?: prev.artist
        val album = metadata?.optString("albumName")?.takeIf { it.isNotBlank() } ?: prev.album
        val images = metadata?.optJSONArray("images")
        // Same track → keep the previously-cached art if the receiver omits it. Different track → clear stale art.
        val sameTrack = cid == prev.contentId
        // Only the first image's url is used; when the status omits art, the old art is kept for
        // the same contentId and cleared for a new one.
        val albumArt = images?.takeIf { it.length() > 0 }?.getJSONObject(0)?.optString("url")?.takeIf { it.isNotBlank() }
            ?: if (sameTrack) prev.albumArtUrl else null

        // Volume fields are carried from the previous status, since MEDIA_STATUS is not where this
        // client takes volume from.
        _mediaStatus.value = MediaStatus(
            title = title, artist = artist, album = album, albumArtUrl = albumArt,
            contentId = cid, duration = dur, currentTime = ct, playerState = ps,
            mediaSessionId = msid,
            volume = prev.volume, isMuted = prev.isMuted, volumeKnown = prev.volumeKnown,
            currentItemId = ci,
            statusSeq = prev.statusSeq + 1,
            repeatMode = repeatMode,
        )
    }

    /**
     * Returns null for a missing object or a non-positive itemId, so callers can use mapNotNull;
     * every text field is null when absent or blank.
     */
    private fun parseQueueItem(o: JSONObject?): QueueItemLite? {
        if (o == null) return null
        val itemId = o.optInt("itemId", -1)
        if (itemId <= 0) return null
        val media = o.optJSONObject("media")
        val metadata = media?.optJSONObject("metadata")
        val images = metadata?.optJSONArray("images")
        // Duration is `null` when there is no media block or no positive,
        // finite duration — caller must treat that as unknown, not 0.
        val dur = media?.optDouble("duration", Double.NaN)?.let { if (it.isNaN() || it.isInfinite() || it <= 0.0) null else it }
        return QueueItemLite(
            itemId = itemId,
            contentId = media?.optString("contentId")?.takeIf { it.isNotBlank() },
            title = metadata?.optString("title")?.takeIf { it.isNotBlank() },
            artist = metadata?.optString("artist")?.takeIf { it.isNotBlank() }
                ?: metadata?.optString("albumArtist")?.takeIf { it.isNotBlank() },
            album = metadata?.optString("albumName")?.takeIf { it.isNotBlank() },
            albumArtUrl = images?.let {
                if (it.length() > 0) it.optJSONObject(0)?.optString("url")?.takeIf { u -> u.isNotBlank() }
                else null
            },
            durationSeconds = dur,
        )
    }

    /**
     * Post-increment under the lock: the first call returns 1, the next 2, and so on across
     * connections, since the counter is never reset.
     */
    private fun nextRequestId(): Int = synchronized(this) { requestId++ }

    /**
     * Accepts any certificate; the receiver's TLS certificate is not validated.
     */
    private object PermissiveTrustManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        private const val NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        private const val NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        private const val NS_RECEIVER = "urn:x-cast:com.google.cast.receiver"
        private const val NS_MEDIA = "urn:x-cast:com.google.cast.media"

        private const val SENDER_ID = "sender-midebex"
        private const val RECEIVER_ID = "receiver-0"

        /**
         * The watchdog checks quiet time at each of these intervals, so a dead link is noticed up
         * to one interval after RX_TIMEOUT_MS has passed.
         */
        private const val HEARTBEAT_INTERVAL_MS = 5000L
        private const val RX_TIMEOUT_MS = 20000L // 20s with zero inbound traffic → assume dead
        private const val CONNECT_TIMEOUT_MS = 10_000
        /**
         * Window after a local setVolume during which receiver volume reports are ignored by
         * handleReceiverStatus.
         */
        private const val VOLUME_ECHO_SUPPRESS_MS = 1500L
        private const val TAG = "[MidebexCast/Raw]"
    }
}
