/*
 * Sends one JSON message to a Cast receiver. It encodes the message, builds the 4-byte big-endian
 * length prefix by hand, and writes both to the client's output stream on the IO dispatcher.
 */
package dev.stave.cast.raw

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RawCastClient.sendJson(destinationId: String, namespace: String, json: String) {
    withContext(Dispatchers.IO) {
        val msg = CastMessageCodec.encode(
            sourceId = "sender-midebex",
            destinationId = destinationId,
            namespace = namespace,
            payloadUtf8 = json
        )
        // 4-byte big-endian length prefix.
        val lenBuf = ByteArray(4)
        lenBuf[0] = ((msg.size ushr 24) and 0xFF).toByte()
        lenBuf[1] = ((msg.size ushr 16) and 0xFF).toByte()
        lenBuf[2] = ((msg.size ushr 8) and 0xFF).toByte()
        lenBuf[3] = (msg.size and 0xFF).toByte()
        val sock = socket
        // With no output stream, the frame is dropped without an error.
        val out = output ?: return@withContext
        try {
            // Locking the stream keeps a concurrent sender from interleaving its prefix and body
            // with this frame.
            synchronized(out) { out.write(lenBuf); out.write(msg); out.flush() }
        } catch (e: IOException) {
            System.err.println("[MidebexCast/Raw] send failed (${e.message}) — marking connection lost")
            markLost(sock)
        }
    }
}
