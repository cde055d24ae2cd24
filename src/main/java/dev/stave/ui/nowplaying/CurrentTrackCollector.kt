/*
 * Forwards each emitted playback state's current track, which may be null, to a wrapped track
 * collector and drops the rest of the state.
 */
package dev.stave.ui.nowplaying

import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentTrackCollector(private val collector: FlowCollector<DidlItem.Track?>) : FlowCollector<PlaybackState> {
  public override suspend fun emit(value: PlaybackState) {
    collector.emit(value.current)
  }
  }
