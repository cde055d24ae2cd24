package dev.stave.playlist

import java.io.File

/**
 * One playlist saved in the local library ([M3uPlaylistStore.listLibrary]).
 *
 * @property file the on-device `.m3u` file in the library directory.
 * @property displayName the filename without the `.m3u` extension — what the UI shows.
 */
data class PlaylistFile(
    val file: File,
    val displayName: String,
)
