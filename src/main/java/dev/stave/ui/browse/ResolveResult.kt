package dev.stave.ui.browse

import dev.stave.upnp.BrowseResult
import dev.stave.upnp.SearchBucketContainerId

/**
 * Resolve `containerId` against `model`.
 *
 * Internal `midebex:` namespace IDs are not UPnP ObjectIDs, so they are
 * not passed to ContentDirectory's Browse. Each internal kind is routed
 * to the matching search call instead:
 *  • `midebex:album-tracks:`, `midebex:random:albums:`,
 *    `midebex:artist-albums:`, `midebex:artist-tracks:`,
 *    `midebex:genre:`, `midebex:year:`, `midebex:album:`,
 *    `midebex:search:`
 *  • `midebex-search:` (search bucket expansion).
 * Anything else is browsed as a regular ObjectID.
 */
suspend fun resolveResult(containerId: String, model: BrowseViewModel, udn: String): BrowseResult {
    // No prefix checked here is a prefix of another, so each ID matches at most one branch and the
    // order of these checks does not change the result.
    if (containerId.startsWith("midebex:album-tracks:")) {
        val (album, artist) = AlbumTracksContainerId.decode(containerId)
        return model.albumTracks(udn, album, artist)
    }
    if (containerId.startsWith("midebex-search:")) {
        val decoded = SearchBucketContainerId.decode(containerId)
            ?: return BrowseResult.Failure("Unknown search bucket")
        return model.cd.expandSearchBucket(udn, decoded.first, decoded.second)
    }
    if (containerId.startsWith("midebex:random:albums:")) {
        // Only a suffix that is not an integer falls back to 25. For example,
        // `midebex:random:albums:40` asks for 40 and `midebex:random:albums:x` asks for 25.
        val n = containerId.removePrefix("midebex:random:albums:").toIntOrNull() ?: 25
        return model.cd.randomAlbums(udn, n)
    }
    if (containerId.startsWith("midebex:artist-albums:")) {
        val name = containerId.removePrefix("midebex:artist-albums:")
        return model.cd.searchAlbumsByArtist(udn, name)
    }
    if (containerId.startsWith("midebex:artist-tracks:")) {
        val name = containerId.removePrefix("midebex:artist-tracks:")
        return model.cd.searchTracksByArtist(udn, name)
    }
    if (containerId.startsWith("midebex:genre:")) {
        val name = containerId.removePrefix("midebex:genre:")
        return model.cd.searchAlbumsByGenre(udn, name)
    }
    if (containerId.startsWith("midebex:year:")) {
        // The year stays a string and is never parsed here.
        val year = containerId.removePrefix("midebex:year:")
        return model.cd.searchAlbumsByYear(udn, year)
    }
    if (containerId.startsWith("midebex:album:")) {
        val album = containerId.removePrefix("midebex:album:")
        return model.cd.searchAlbumsByTitle(udn, album)
    }
    if (containerId.startsWith("midebex:search:")) {
        // Typed-search ID: re-run the bucketed search for the query.
        val query = containerId.removePrefix("midebex:search:")
        // The full ID is passed along with the query.
        return model.bucketedSearch(udn, query, containerId)
    }
    // Every ID without one of the prefixes above reaches ContentDirectory Browse unchanged.
    return model.cd.browse(udn, containerId)
}
