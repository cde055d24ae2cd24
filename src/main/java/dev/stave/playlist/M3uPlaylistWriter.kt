package dev.stave.playlist

import dev.stave.domain.model.DidlItem
import java.io.File

/**
 * Exports the current queue/playlist as a standard `.m3u` file at a destination the
 * caller supplies.
 *
 * Encoding/decoding lives in [M3uFormat]; this class only delegates the write to it.
 */
class M3uPlaylistWriter {
    /** Writes [tracks] to [destination] as M3U; returns whether it succeeded. */
    suspend fun write(
        destination: File,
        tracks: List<DidlItem.Track>,
    ): Boolean = M3uFormat.write(destination, tracks)
}
