/*
 * Answers /status?group= by looking the group up among the --device options (404 if it is absent),
 * asking that device's status through OtherSender, and naming a station only when the player state
 * is PLAYING, PAUSED or BUFFERING and the media contentId equals one of the live URLs built on
 * this host and port; a device that fails to answer is logged and gets {}. The song on air is the
 * wall-clock seconds divided by --song-seconds, modulo the song count, so at 95 s with 30-second
 * songs Stave FM gives 95/30 = 3, and 3 % 3 = 0, the first song. The main thread joins itself, so
 * the server runs until the process is stopped.
 */
package dev.stave.stubs.radio

// A STAND-IN FOR THE RADIO STATUS SERVICE (musicnow's `GET /status`), for tests and manual runs of Stave on
// the isolated LAN (stubs/lan.sh). It is not musicnow: it keeps a few made-up stations, each with a live
// stream URL (http://<host>:<port>/live/<slug>) and a song list in which the song on air changes every
// --song-seconds. `GET /status?group=<Cast device name>` asks that device (the Chromecast stand-in,
// stubs/cast) what it plays, over the Cast protocol; while it plays one of these streams the answer is
// {"station","title","artist","album_art"} for the song on air, otherwise {} (no station). An unknown group
// gets 404. /art/<slug>.png serves each station's cover; the streams themselves are not served (the Cast
// stand-in fetches nothing).
//
// Run (inside the namespace only):  stubs/lan.sh mvn -o -q test-compile exec:java \
//   -Dexec.mainClass=dev.stave.stubs.radio.RadioStatusStub -Dexec.args="--device 'Stave Speaker=10.77.0.1:8009'"
// Options: --device "<name>=<host>[:port]" (repeatable) [--port 9797] [--interface lan0] [--song-seconds 30]
// Point Stave's radio status URL setting at http://10.77.0.1:9797/status.

import dev.stave.stubs.isolatedLanHost
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.stave.stubs.cast.OtherSender
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONObject

object RadioStatusStub {
    class Song(val title: String, val artist: String)
    class Station(val name: String, val slug: String, val color: Color, val songs: List<Song>)

    val stations = listOf(
        Station("Stave FM", "stave-fm", Color(0x2E6F8E), listOf(
            Song("Morning Drive", "The Wavelengths"), Song("Static Bloom", "Cathode Choir"), Song("Night Carrier", "Low Orbit"))),
        Station("Tone Radio", "tone-radio", Color(0x8E4A2E), listOf(
            Song("Sine Of The Times", "Oscillator Club"), Song("Square Dance", "The Harmonics"))),
    )

    @JvmStatic
    fun main(args: Array<String>) {
        fun opt(name: String) = args.indexOf("--$name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        val port = opt("port")?.toInt() ?: 9797
        val songSeconds = opt("song-seconds")?.toLong() ?: 30L
        val devices = args.indices.filter { args[it] == "--device" }.mapNotNull { args.getOrNull(it + 1) }.associate { d ->
            val address = d.substringAfter('=')
            d.substringBefore('=') to (address.substringBefore(':') to address.substringAfter(':', "8009").toInt())
        }

        val iface = opt("interface") ?: "lan0"
        val host = isolatedLanHost(iface, "radio-stub")
        val base = "http://$host:$port"

        val server = HttpServer.create(InetSocketAddress(host, port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/status") { ex ->
            val group = query(ex)["group"]
            val device = group?.let { devices[it] }
            if (device == null) {
                respond(ex, 404, "application/json", JSONObject().put("error", "unknown group: $group").toString().toByteArray())
                return@createContext
            }
            val playing = runCatching { OtherSender.status(device.first, device.second).second }
                .onFailure { System.err.println("[radio-stub] $group at ${device.first}:${device.second} did not answer: ${it.message}") }
                .getOrNull()
            val url = playing?.takeIf { it.optString("playerState") in setOf("PLAYING", "PAUSED", "BUFFERING") }
                ?.optJSONObject("media")?.optString("contentId")
            val station = stations.firstOrNull { "$base/live/${it.slug}" == url }
            val body = JSONObject()
            if (station != null) {
                val song = station.songs[((System.currentTimeMillis() / 1000 / songSeconds) % station.songs.size).toInt()]
                body.put("station", station.name).put("title", song.title).put("artist", song.artist).put("album_art", "$base/art/${station.slug}.png")
            }
            println("[radio-stub] status for '$group': $body")
            respond(ex, 200, "application/json", body.toString().toByteArray())
        }
        server.createContext("/art/") { ex ->
            val station = stations.firstOrNull { ex.requestURI.path == "/art/${it.slug}.png" }
            if (station == null) respond(ex, 404, "text/plain", "no such cover\n".toByteArray())
            else respond(ex, 200, "image/png", cover(station))
        }
        server.start()
        println("[radio-stub] status at $base/status for ${devices.keys}; streams: ${stations.joinToString { "${it.name} = $base/live/${it.slug}" }}")
        Thread.currentThread().join()
    }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun respond(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** A plain square in the station's colour. */
    private fun cover(station: Station): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = station.color; fillRect(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
