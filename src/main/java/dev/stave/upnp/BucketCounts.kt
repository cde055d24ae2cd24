package dev.stave.upnp

/**
 * Per-bucket match counts for a global search query.
 * [uncounted] lists the buckets the source does not report a count for.
 */
data class BucketCounts(
    val albumsByTitle: Long,
    val albumsByArtist: Long,
    val artists: Long,
    val tracksByTitle: Long,
    val tracksByArtist: Long,
    val uncounted: Set<SearchBucketKind> = emptySet(),
) {
    /**
     * The `when` has no else, so a new SearchBucketKind fails to compile until it gets a branch
     * here. A kind in uncounted still returns its stored field, so check uncounted first.
     */
    fun count(kind: SearchBucketKind): Long = when (kind) {
        SearchBucketKind.AlbumsByTitle -> albumsByTitle
        SearchBucketKind.AlbumsByArtist -> albumsByArtist
        SearchBucketKind.Artists -> artists
        SearchBucketKind.TracksByTitle -> tracksByTitle
        SearchBucketKind.TracksByArtist -> tracksByArtist
    }

    /** True when every bucket count is zero. */
    val isAllEmpty: Boolean
        get() = albumsByTitle == 0L && albumsByArtist == 0L && artists == 0L
            && tracksByTitle == 0L && tracksByArtist == 0L
}
