/*
 * Serializes and parses the six-field Cast message in protobuf wire format without a protobuf
 * library. encode writes each field as a varint key, (field number shl 3) or wire type, then
 * either a varint value or a varint byte length plus UTF-8 bytes, in field order 1 to 6.
 * encodeJson adds a 4-byte big-endian size in front. decode reads keys until the array ends, keeps
 * only the four string fields, and returns null on a wire type other than 0 or 2 or on a length
 * that runs past the data. The private varint helpers serve both directions.
 */
package dev.stave.cast.raw

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Hand-written encoder/decoder for the Cast V2 `CastMessage` protobuf.
 *
 * Schema:
 * ```
 *   1: tag=8   protocol_version (varint, always 0)
 *   2: tag=18  source_id        (string)
 *   3: tag=26  destination_id   (string)
 *   4: tag=34  namespace        (string)
 *   5: tag=40  payload_type     (varint, always 0 = STRING)
 *   6: tag=50  payload_utf8     (string)
 * ```
 */
object CastMessageCodec {

    fun encode(sourceId: String, destinationId: String, namespace: String, payloadUtf8: String): ByteArray {
        val buf = ByteArrayOutputStream(256)
        writeVarint(buf, (1 shl 3) or 0); writeVarint(buf, 0)   // protocol_version = 0
        writeString(buf, 2, sourceId)
        writeString(buf, 3, destinationId)
        writeString(buf, 4, namespace)
        writeVarint(buf, (5 shl 3) or 0); writeVarint(buf, 0)   // payload_type = 0 (STRING)
        writeString(buf, 6, payloadUtf8)
        return buf.toByteArray()
    }

    /**
     * One wire frame: a 4-byte big-endian length, then the [encode]d message carrying [payloadUtf8]
     * as its JSON payload.
     */
    fun encodeJson(sourceId: String, destinationId: String, namespace: String, payloadUtf8: String): ByteArray {
        val msg = encode(sourceId, destinationId, namespace, payloadUtf8)
        // ByteBuffer writes big-endian by default, so a 300-byte message gets the prefix 00 00 01
        // 2C.
        return ByteBuffer.allocate(4 + msg.size).putInt(msg.size).put(msg).array()
    }

    data class DecodedMessage(
        val sourceId: String,
        val destinationId: String,
        val namespace: String,
        val payloadUtf8: String
    )

    fun decode(data: ByteArray): DecodedMessage? {
        /**
         * Fields absent from the data stay empty strings, and a repeated field keeps its last
         * value.
         */
        var sourceId = ""; var destinationId = ""; var namespace = ""; var payloadUtf8 = ""
        var pos = 0
        while (pos < data.size) {
            val (tag, newPos) = readVarint(data, pos); pos = newPos
            val fieldNum = tag ushr 3
            when (tag and 0x07) {
                0 -> { val (_, p) = readVarint(data, pos); pos = p }   // varint — skip
                2 -> {                                                   // length-delimited
                    val (len, p) = readVarint(data, pos); pos = p
                    // Comparing against the remaining byte count, instead of computing pos + len,
                    // keeps the bound check from overflowing Int.
                    if (len < 0 || len > data.size - pos) return null    // malformed / overflow
                    val bytes = data.copyOfRange(pos, pos + len); pos += len
                    when (fieldNum) {
                        2 -> sourceId     = String(bytes, Charsets.UTF_8)
                        3 -> destinationId = String(bytes, Charsets.UTF_8)
                        4 -> namespace    = String(bytes, Charsets.UTF_8)
                        6 -> payloadUtf8  = String(bytes, Charsets.UTF_8)
                    }
                }
                else -> return null   // unknown wire type — bail out
            }
        }
        return DecodedMessage(sourceId, destinationId, namespace, payloadUtf8)
    }

    private fun writeString(buf: ByteArrayOutputStream, fieldNumber: Int, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeVarint(buf, (fieldNumber shl 3) or 2)
        // The length is the UTF-8 byte count, not the character count, so "é" is written with
        // length 2.
        writeVarint(buf, bytes.size)
        buf.write(bytes)
    }
    private fun writeVarint(buf: ByteArrayOutputStream, value: Int) {
        var v = value
        // Emits seven bits at a time, low group first, and sets the high bit while more groups
        // follow: 300 becomes 0xAC 0x02.
        while (v > 0x7F) { buf.write((v and 0x7F) or 0x80); v = v ushr 7 }
        buf.write(v and 0x7F)
    }
    private fun readVarint(data: ByteArray, startPos: Int): Pair<Int, Int> {
        var result = 0; var shift = 0; var pos = startPos
        // If the data ends mid-varint, the loop stops at the array end and returns the bits
        // gathered so far.
        while (pos < data.size) {
            val b = data[pos].toInt() and 0xFF; pos++
            result = result or ((b and 0x7F) shl shift); if (b and 0x80 == 0) break; shift += 7
        }
        return Pair(result, pos)
    }
}
