/*
 * Keeps the playback queue, current index and position across runs by mapping a StoredSession to a
 * private serializable envelope of plain fields, with durations stored as milliseconds, and
 * writing it as pretty JSON. Construction prepares the data directory, clears leftover temp files
 * with the session prefix and restricts the session file to its owner. Only after that do load and
 * save run, both on the IO dispatcher. An empty queue deletes the file instead of writing it, so
 * the next load returns null.
 */
package dev.stave.data

import dev.stave.domain.model.DidlItem
import java.io.File
import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists the playback [StoredSession] to `session.json` in the data dir.
 * Saves are atomic and serialized through [saveLock].
 */
class SessionStore(dataDir: File = StavePaths.dataDir) {
    private val sessionFile = File(dataDir, "session.json")
    private val saveLock = Any()
    /**
     * ignoreUnknownKeys lets a file with extra fields still decode instead of failing the whole
     * load.
     */
    private val json: Json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    suspend fun load(): StoredSession? = withContext(Dispatchers.IO) {
        if (!sessionFile.exists()) return@withContext null
        // runCatching catches every exception, so an unreadable or malformed file gives null, the
        // same result as a missing file.
        runCatching { json.decodeFromString<SessionEnvelope>(sessionFile.readText()).toStoredSession() }
            .getOrNull()
    }

    suspend fun save(session: StoredSession) {
        withContext(Dispatchers.IO) {
            // The lock makes concurrent saves in this instance run one after another, so a delete
            // and a write can't interleave.
            synchronized(saveLock) {
                try {
                    if (session.queue.isEmpty()) {
                        // The Boolean result of delete is ignored, so an already missing file is
                        // not an error.
                        sessionFile.delete()
                    } else {
                        val payload = json.encodeToString(SessionEnvelope.from(session))
                        // The temp prefix here is the same one init passes to deleteStaleTemps, so
                        // temps left by an interrupted write are removed on the next start.
                        StavePaths.writeAtomically(sessionFile, TMP_PREFIX) { it.write(payload.toByteArray()) }
                    }
                } catch (e: IOException) {
                    System.err.println("[Midebex/Session] save failed: ${e.message}")
                } catch (e: SerializationException) {
                    System.err.println("[Midebex/Session] save failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Mirrors DidlItem.Track field for field except duration. Nullable fields default to null so
     * JSON that omits them still decodes.
     */
    @Serializable
    private data class StoredTrack(
        val id: String,
        val parentId: String,
        val title: String,
        val artist: String? = null,
        val albumArtist: String? = null,
        val album: String? = null,
        val composer: String? = null,
        val genre: String? = null,
        val date: String? = null,
        val trackNumber: Int? = null,
        val discNumber: Int? = null,
        val durationMs: Long? = null,
        val albumArtUri: String? = null,
        val resourceUrl: String,
        val mimeType: String? = null,
        val sampleFrequency: Int? = null,
        val bitsPerSample: Int? = null,
        val channels: Int? = null,
        val bitrate: Int? = null,
        val size: Long? = null,
        val extras: Map<String, String> = emptyMap(),
    ) {
        fun toDidlTrack() = DidlItem.Track(
            id = id,
            parentId = parentId,
            title = title,
            artist = artist,
            albumArtist = albumArtist,
            album = album,
            composer = composer,
            genre = genre,
            date = date,
            trackNumber = trackNumber,
            discNumber = discNumber,
            duration = durationMs?.toDuration(DurationUnit.MILLISECONDS),
            albumArtUri = albumArtUri,
            resourceUrl = resourceUrl,
            mimeType = mimeType,
            sampleFrequency = sampleFrequency,
            bitsPerSample = bitsPerSample,
            channels = channels,
            bitrate = bitrate,
            size = size,
            extras = extras,
        )

        companion object {
            // inWholeMilliseconds truncates, so a duration of 205.0009 s is stored as 205000 and
            // reads back as exactly 205 s.
            fun from(t: DidlItem.Track) = StoredTrack(
                id = t.id,
                parentId = t.parentId,
                title = t.title,
                artist = t.artist,
                albumArtist = t.albumArtist,
                album = t.album,
                composer = t.composer,
                genre = t.genre,
                date = t.date,
                trackNumber = t.trackNumber,
                discNumber = t.discNumber,
                durationMs = t.duration?.inWholeMilliseconds,
                albumArtUri = t.albumArtUri,
                resourceUrl = t.resourceUrl,
                mimeType = t.mimeType,
                sampleFrequency = t.sampleFrequency,
                bitsPerSample = t.bitsPerSample,
                channels = t.channels,
                bitrate = t.bitrate,
                size = t.size,
                extras = t.extras,
            )
        }
    }

    @Serializable
    private data class SessionEnvelope(
        @SerialName("queue") val queue: List<StoredTrack>,
        @SerialName("queueIndex") val queueIndex: Int,
        @SerialName("positionMs") val positionMs: Long,
    ) {
        /**
         * queueIndex is passed through as stored, with no check against the decoded queue size.
         */
        fun toStoredSession() = StoredSession(
            queue = queue.map { it.toDidlTrack() },
            queueIndex = queueIndex,
            position = positionMs.toDuration(DurationUnit.MILLISECONDS),
        )

        companion object {
            fun from(s: StoredSession) = SessionEnvelope(
                queue = s.queue.map { StoredTrack.from(it) },
                queueIndex = s.queueIndex,
                positionMs = s.position.inWholeMilliseconds,
            )
        }
    }

    companion object {
        private const val TMP_PREFIX = "session.json."
    }

    /**
     * Property initializers and init blocks run in declaration order, so sessionFile is already
     * set when this block uses it.
     */
    init {
        StavePaths.ensurePrivateDir(dataDir)
        StavePaths.deleteStaleTemps(dataDir, TMP_PREFIX)
        StavePaths.restrictToOwner(sessionFile)
    }
}
