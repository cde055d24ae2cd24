/*
 * Adapts a collector of current tracks into a collector of playback states, forwarding each
 * state's current track, null included.
 */
package dev.stave.playback

import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentTrackCollector(
    private val downstream: FlowCollector<DidlItem.Track?>,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        downstream.emit(value.current)
    }
}
