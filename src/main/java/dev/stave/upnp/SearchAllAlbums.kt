/*
 * Hands the album criteria to the client's guarded search.
 */
package dev.stave.upnp

internal suspend fun searchAllAlbums(
    client: ContentDirectoryClient,
    udn: String,
    albumCriteria: String,
): BrowseResult = client.searchGuarded(udn, albumCriteria)
