/*
 * Forwards each media status downstream as a (contentId, title) pair, one emission per status.
 */
package dev.stave.cast.raw

import kotlinx.coroutines.flow.FlowCollector

/** Collector that emits (contentId, title) pairs. */
class MediaStatusPairCollector(
    private val downstream: FlowCollector<Pair<String, String>>
) : FlowCollector<RawCastClient.MediaStatus> {
    override suspend fun emit(value: RawCastClient.MediaStatus) {
        // A null contentId or title becomes an empty string, so the pair never holds null.
        downstream.emit(value.contentId.orEmpty() to value.title.orEmpty())
    }
}
