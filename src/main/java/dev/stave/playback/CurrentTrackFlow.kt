package dev.stave.playback

import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects each playback state of [upstream] onto its current track. */
internal class CurrentTrackFlow(
    private val upstream: Flow<PlaybackState>,
) : Flow<DidlItem.Track?> {
    /**
     * Each collect starts a new collection of upstream, and a repeated track is emitted again
     * rather than skipped.
     */
    override suspend fun collect(collector: FlowCollector<DidlItem.Track?>) =
        upstream.collect(CurrentTrackCollector(collector))
}
