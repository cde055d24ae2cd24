/*
 * Wraps a media-status flow so that its collectors receive (contentId, title) pairs, built by
 * MediaStatusPairCollector.
 */
package dev.stave.cast.raw

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps media statuses to (contentId, title) pairs. */
class MediaStatusPairFlow(
    private val upstream: Flow<RawCastClient.MediaStatus>
) : Flow<Pair<String, String>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, String>>) {
        // Each collect call subscribes to upstream again through a new wrapping collector.
        upstream.collect(MediaStatusPairCollector(collector))
    }
}
