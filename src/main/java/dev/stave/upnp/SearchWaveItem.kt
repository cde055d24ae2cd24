package dev.stave.upnp

import dev.stave.domain.model.DidlItem
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Run one DLNA SEARCH for a single wave slot and return the first item (or null).
 * Holds a permit of [semaphore] for the duration of the search.
 */
internal suspend fun searchWaveItem(
    semaphore: Semaphore,
    client: ContentDirectoryClient,
    udn: String,
    criteria: String,
    offset: Long,
    filter: String,
): DidlItem? = semaphore.withPermit {
    // With limit 1, offset selects exactly one slot; a failed search yields null, like an empty
    // result.
    val r = client.search(udn, criteria, firstResult = offset, maxResults = 1L, filter = filter)
    (r as? BrowseResult.Success)?.items?.firstOrNull()
}
