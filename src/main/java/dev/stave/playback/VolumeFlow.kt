package dev.stave.playback

import dev.stave.domain.renderer.PlaybackState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects each playback state of [upstream] onto its volume percentage. */
internal class VolumeFlow(
    private val upstream: Flow<PlaybackState>,
) : Flow<Int> {
    /**
     * Each collect re-collects upstream, and an unchanged volume is emitted again for every state.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect(VolumePercentCollector(collector))
}
