package dev.stave.upnp

import dev.stave.domain.model.DidlItem

/** One Browse response: the parsed items on success, a short reason string on failure. */
sealed interface BrowseResult {
    /**
     * The default only fits a response that returned every match, so pass the server's value when
     * it is known.
     */
    data class Success(
        val items: List<DidlItem>,
        /**
         * Server-reported UPnP `TotalMatches` for the query. Defaults to
         * the number of parsed items.
         */
        val totalMatches: Long = items.size.toLong(),
    ) : BrowseResult
    data class Failure(val message: String) : BrowseResult
}
