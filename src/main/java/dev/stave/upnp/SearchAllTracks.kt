package dev.stave.upnp

/**
 * Runs the guarded track search for [trackCriteria].
 */
internal suspend fun searchAllTracks(
    client: ContentDirectoryClient,
    udn: String,
    trackCriteria: String,
): BrowseResult = client.searchGuarded(udn, trackCriteria)
