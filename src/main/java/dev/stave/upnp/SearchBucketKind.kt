/*
 * Names the five search bucket kinds, each with a display label and a count phrase whose noun is
 * singular or plural.
 */
package dev.stave.upnp

/**
 * SearchBucketContainerId writes and matches these names in container ids, so renaming an entry
 * changes its ids.
 */
enum class SearchBucketKind {
    AlbumsByTitle,
    AlbumsByArtist,
    Artists,
    TracksByTitle,
    TracksByArtist,
    ;

    fun label(): String = when (this) {
        AlbumsByTitle -> "Albums: title"
        AlbumsByArtist -> "Albums: artist"
        Artists -> "Artists"
        TracksByTitle -> "Tracks: title"
        TracksByArtist -> "Tracks: artist"
    }

    fun countLabel(n: Long): String {
        val noun = when (this) {
            AlbumsByTitle, AlbumsByArtist -> "album"
            Artists -> "artist"
            TracksByTitle, TracksByArtist -> "track"
        }
        // Only exactly 1 is singular: 0 gives "0 albums" and 2 gives "2 tracks".
        return if (n == 1L) "1 $noun" else "$n $noun" + "s"
    }
}
