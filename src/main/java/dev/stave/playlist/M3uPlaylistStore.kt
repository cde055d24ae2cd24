package dev.stave.playlist

import dev.stave.data.StavePaths
import dev.stave.domain.model.DidlItem
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device persistence for M3U playlists.
 *
 * - [writeTo] — write any `.m3u` to an arbitrary destination, via [M3uFormat].
 * - [saveToLibrary] / [listLibrary] / [load] / [delete] — the local library under
 *   [libraryDir] (by default [StavePaths.playlistsDir]), with file IO on the IO dispatcher.
 */
class M3uPlaylistStore(val libraryDir: File = StavePaths.playlistsDir) {
    /**
     * The library directory is created at construction so saves and listings find it; if it
     * already exists nothing changes.
     */
    init {
        libraryDir.mkdirs()
    }

    /** Writes [tracks] to [destination] as M3U (see [M3uFormat]); returns whether it succeeded. */
    suspend fun writeTo(
        destination: File,
        tracks: List<DidlItem.Track>,
    ): Boolean = M3uFormat.write(destination, tracks)

    /**
     * Saves [tracks] into the local library as `$name.m3u`. Null when [tracks] is empty or
     * the write failed. A name that's blank after sanitizing falls back to a timestamp
     * ("yyyy-MM-dd_HHmm" device time); name collisions get a " (2)", " (3)"... suffix.
     */
    suspend fun saveToLibrary(
        name: String,
        tracks: List<DidlItem.Track>,
    ): File? =
        withContext(Dispatchers.IO) {
            // An empty list returns before any name is chosen, so no file is created.
            if (tracks.isEmpty()) return@withContext null
            val base =
                sanitize(name).ifBlank {
                    // Locale.US keeps the timestamp digits ASCII whatever the device locale.
                    SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date())
                }
            val unique = uniquePath(base)
            if (writeTo(unique, tracks)) unique else null
        }

    /**
     * Deletes a library file. True when removed. Guarded: only files that sit directly in
     * [libraryDir] and end with `.m3u` are touched, so a caller can't escape the library
     * via a crafted [PlaylistFile.file] path.
     */
    suspend fun delete(file: File): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Both sides are canonicalized so symlinks and ".." segments resolve first;
                // "library/../x.m3u" then has a parent other than the library and is refused.
                val canonicalDir = libraryDir.canonicalFile
                val canonicalFile = file.canonicalFile
                canonicalFile.parentFile == canonicalDir &&
                    canonicalFile.isFile &&
                    canonicalFile.name.endsWith(".m3u", ignoreCase = true) &&
                    canonicalFile.delete()
            } catch (_: IOException) {
                false
            } catch (_: SecurityException) {
                false
            }
        }

    /** Library playlists, newest first (display name = filename without `.m3u`); IO thread. */
    suspend fun listLibrary(): List<PlaylistFile> =
        withContext(Dispatchers.IO) {
            // listFiles returns null when the directory is missing or unreadable; orEmpty turns
            // that into an empty list.
            libraryDir
                .listFiles { file -> file.isFile && file.name.endsWith(".m3u", ignoreCase = true) }
                ?.sortedByDescending { it.lastModified() }
                ?.map { PlaylistFile(file = it, displayName = it.nameWithoutExtension) }
                .orEmpty()
        }

    /** Decodes a saved playlist back into queue entries; empty on I/O failure; IO thread. */
    suspend fun load(file: File): List<DidlItem.Track> =
        withContext(Dispatchers.IO) {
            try {
                M3uFormat.decode(file.readLines(Charsets.UTF_8))
            } catch (_: IOException) {
                emptyList()
            }
        }

    /** Strips characters reserved in file names, collapses whitespace; 80-char cap. */
    private fun sanitize(name: String): String =
        name
            .trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), "")
            .replace(Regex("\\s+"), " ")
            .take(80)

    private fun uniquePath(base: String): File {
        var candidate = File(libraryDir, "$base.m3u")
        var suffix = 2
        // Collisions count upward from 2: with "Mix.m3u" and "Mix (2).m3u" present, the result is
        // "Mix (3).m3u".
        while (candidate.exists()) {
            candidate = File(libraryDir, "$base ($suffix).m3u")
            suffix++
        }
        return candidate
    }
}
