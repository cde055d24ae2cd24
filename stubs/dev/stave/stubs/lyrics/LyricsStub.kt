package dev.stave.stubs.lyrics

// A STAND-IN FOR THE LRCLIB LYRICS SERVICE (lrclib.net), for tests and manual runs of Stave on the isolated LAN
// (stubs/lan.sh). It is not LRCLIB: a small HTTP server that answers `GET /api/get?track_name=&artist_name=
// [&album_name=][&duration=]` from the .lrc files of a folder (stubs/dev/stave/stubs/lyrics/library holds some for
// tracks of stubs/make-media.sh). Each file is one record: its [ti:], [ar:], [al:] and [length:mm:ss] tags are what
// the query is matched against (case-insensitive; the duration within 2 seconds), timed lines make `syncedLyrics`
// (and `plainLyrics` without the stamps), untimed lines make `plainLyrics` only, and a file with no lyric line is
// `instrumental`. 200 with that record as JSON, 404 when no file matches, 400 without track_name or artist_name.
// Point Stave's lyrics service setting at http://10.77.0.1:9795.
//
// Run (inside the namespace only):  stubs/lan.sh mvn -o -q test-compile exec:java \
//   -Dexec.mainClass=dev.stave.stubs.lyrics.LyricsStub -Dexec.args="stubs/dev/stave/stubs/lyrics/library"
// Arguments: <lyrics dir> [--port 9795] [--interface lan0]

import dev.stave.stubs.isolatedLanHost
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.system.exitProcess
import org.json.JSONObject

/** One lyrics file: its tags and its lines. */
class LyricsRecord(val id: Int, val tags: Map<String, String>, val lines: List<String>) {
    private val stamp = Regex("""^(\[\d+:\d{1,2}(?:\.\d{1,3})?])+""")
    val synced: List<String> get() = lines.filter { stamp.containsMatchIn(it) }
    val durationSeconds: Int? get() = tags["length"]?.split(':')?.let { (m, s) -> m.toInt() * 60 + s.toDouble().toInt() }

    fun matches(track: String, artist: String, album: String?, duration: Double?): Boolean =
        tags["ti"].equals(track.trim(), ignoreCase = true) &&
            tags["ar"].equals(artist.trim(), ignoreCase = true) &&
            (album.isNullOrBlank() || tags["al"].equals(album.trim(), ignoreCase = true)) &&
            (duration == null || durationSeconds == null || abs(durationSeconds!! - duration) <= 2)

    fun toJson(): JSONObject {
        val synced = synced
        val plain = if (synced.isNotEmpty()) synced.map { it.replace(stamp, "") } else lines
        val instrumental = lines.isEmpty()
        return JSONObject()
            .put("id", id)
            .put("trackName", tags["ti"])
            .put("artistName", tags["ar"])
            .put("albumName", tags["al"] ?: JSONObject.NULL)
            .put("duration", durationSeconds ?: JSONObject.NULL)
            .put("instrumental", instrumental)
            .put("plainLyrics", if (instrumental) JSONObject.NULL else plain.joinToString("\n"))
            .put("syncedLyrics", if (synced.isEmpty()) JSONObject.NULL else synced.joinToString("\n"))
    }

    companion object {
        private val tag = Regex("""^\[([a-z]+):(.*)]$""")

        fun read(id: Int, file: File): LyricsRecord {
            val tags = LinkedHashMap<String, String>()
            val lines = ArrayList<String>()
            for (raw in file.readLines(Charsets.UTF_8)) {
                val line = raw.trim()
                val m = tag.matchEntire(line)
                when {
                    m != null -> tags[m.groupValues[1]] = m.groupValues[2].trim()
                    line.isNotEmpty() -> lines += line
                }
            }
            return LyricsRecord(id, tags, lines)
        }
    }
}

object LyricsStub {
    @JvmStatic
    fun main(args: Array<String>) {
        fun opt(name: String) = args.indexOf("--$name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        val dir = args.filterIndexed { i, a -> !a.startsWith("--") && args.getOrNull(i - 1)?.startsWith("--") != true }.firstOrNull()
            ?.let { File(it) } ?: run { System.err.println("usage: LyricsStub <lyrics dir> [--port 9795] [--interface lan0]"); exitProcess(2) }
        require(dir.isDirectory) { "no such folder: $dir" }
        val port = opt("port")?.toInt() ?: 9795

        val iface = opt("interface") ?: "lan0"
        val host = isolatedLanHost(iface, "lyrics-stub")

        val server = HttpServer.create(InetSocketAddress(host, port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try {
                ex.use { handle(it, dir) }
            } catch (e: Exception) {
                System.err.println("[lyrics-stub] ${ex.requestURI}: $e")
            }
        }
        server.start()
        println("[lyrics-stub] LRCLIB stand-in at http://$host:$port/api/get over $dir")
    }

    private fun handle(ex: HttpExchange, dir: File) {
        // Only /api/get is answered; LRCLIB's other endpoints, such as /api/search, get 404 from
        // this stub.
        if (ex.requestMethod != "GET" || ex.requestURI.path != "/api/get") return reply(ex, 404, error(404, "NotFound", "Not found"))
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val track = query["track_name"]
        val artist = query["artist_name"]
        if (track.isNullOrBlank() || artist.isNullOrBlank()) {
            return reply(ex, 400, error(400, "ValidationError", "track_name and artist_name are required"))
        }
        // The folder is read on every request, so files added or edited take effect at once.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".lrc") }.orEmpty().sortedBy { it.name }
        val record = files.mapIndexed { i, f -> LyricsRecord.read(i + 1, f) }
            .firstOrNull { it.matches(track, artist, query["album_name"], query["duration"]?.toDoubleOrNull()) }
        println("[lyrics-stub] $track / $artist -> ${record?.tags?.get("ti") ?: "404"}")
        if (record == null) reply(ex, 404, error(404, "TrackNotFound", "Failed to find specified track"))
        else reply(ex, 200, record.toJson())
    }

    private fun error(code: Int, name: String, message: String) =
        JSONObject().put("code", code).put("name", name).put("message", message)

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders["Content-Type"] = "application/json"
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
