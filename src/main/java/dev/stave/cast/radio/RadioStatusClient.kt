package dev.stave.cast.radio

import dev.stave.data.SettingsStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Polls musicnow's `GET /status` for the live radio meta data: station, title, artist and
 * album art.
 *
 * **Interface:** pass the group. Everything else (URL encoding, transport, parsing) is hidden.
 * **Failure is silent** — any error yields [Poll.Failed] instead of throwing.
 */
class RadioStatusClient(private val settings: SettingsStore) {

    /** The parsed radio `/status` frame: station + concise title/artist/art. */
    data class RadioNow(
        val station: String,
        val title: String?,
        val artist: String?,
        val albumArtUrl: String?,
    )

    /**
     * What one [poll] found: [Station] = a live station (and how to render it), [NoStation] =
     * musicnow answered without a station, [Failed] = couldn't reach/parse musicnow,
     * [Disabled] = musicnow address not set, so there is nothing to poll.
     */
    sealed interface Poll {
        data class Station(val now: RadioNow) : Poll
        data object NoStation : Poll
        data object Failed : Poll
        data object Disabled : Poll
    }

    /**
     * Reads the current status frame for [group]. Always returns a [Poll]; any failure (network,
     * timeout, a non-200 response, malformed JSON or an invalid address) is [Poll.Failed].
     * A missing/blank station is [Poll.NoStation].
     *
     * Runs on [Dispatchers.IO] so a blocking `HttpURLConnection` never lands on the main thread.
     */
    suspend fun poll(group: String): Poll = withContext(Dispatchers.IO) {
        // Trimming keeps stray spaces in the setting out of the URL, and a whitespace-only value
        // counts as Disabled.
        val base = settings.musicnowStatusUrl.value.trim()
        // No address configured — the `/status` source is off.
        if (base.isBlank()) return@withContext Poll.Disabled
        try {
            // URLEncoder produces form encoding, so a group of "Living Room" is sent as
            // "Living+Room".
            val url = URL("$base?group=${URLEncoder.encode(group, "UTF-8")}")
            val connection = url.openConnection() as HttpURLConnection
            // Connect and read are limited to 4 s each, so one poll gives up after about 8 s,
            // inside the 12 s POLL_INTERVAL_MS.
            connection.connectTimeout = 4_000
            connection.readTimeout = 4_000
            connection.requestMethod = "GET"
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    System.err.println("[MidebexRadio] GET /status for '$group' -> " +
                            "HTTP ${connection.responseCode}")
                    return@withContext Poll.Failed
                }
                // use closes the reader even when readText throws.
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)

                // Without a "station" musicnow reports no live stream for this group, which is
                // a valid answer and distinct from a failure.
                val station = json.jsonString("station") ?: return@withContext Poll.NoStation

                Poll.Station(
                    RadioNow(
                        station = station,
                        title = json.jsonString("title"),
                        artist = json.jsonString("artist"),
                        albumArtUrl = json.jsonString("album_art"),
                    ),
                )
            } finally {
                // This runs on every exit from the inner block, including the early Failed and
                // NoStation returns and any thrown exception.
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Connection refused/reset, timeouts, DNS and the like.
            System.err.println("[MidebexRadio] /status for '$group' failed: " +
                    "${e.javaClass.simpleName}: ${e.message}")
            Poll.Failed
        } catch (e: JSONException) {
            System.err.println("[MidebexRadio] /status for '$group' returned malformed JSON: " +
                    e.message)
            Poll.Failed
        } catch (e: IllegalArgumentException) {
            // A malformed address (e.g. a half-typed setting).
            System.err.println("[MidebexRadio] musicnow address is not a valid URL: ${e.message}")
            Poll.Failed
        }
    }

    /**
     * This frame's [RadioNow], or null for anything but a live station (no stream, unreachable,
     * disabled). Convenience over [poll] for callers that don't need the distinction.
     */
    suspend fun fetch(group: String): RadioNow? = (poll(group) as? Poll.Station)?.now

    // A present, non-null JSON string -> the value; absent / JSON-null / blank -> null.
    private fun JSONObject.jsonString(key: String): String? {
        // isNull covers both an absent key and JSON null; without it, optString can turn JSON null
        // into the text "null", which would pass as a real value.
        if (isNull(key)) return null
        // optString also turns a number into its text, so 42 becomes "42".
        return optString(key).trim().ifBlank { null }
    }

    /**
     * At the 12 s cadence, three consecutive no-station polls span about 36 s.
     */
    companion object {
        // Re-poll cadence for the live radio meta data.
        const val POLL_INTERVAL_MS = 12_000L

        // How many consecutive "no station" polls it takes before the stream counts as ended.
        const val NULL_READS_BEFORE_LATCH = 3

        // Ceiling for the polling loop's backoff after consecutive failed polls.
        const val MAX_BACKOFF_MS = 60_000L
    }
}
