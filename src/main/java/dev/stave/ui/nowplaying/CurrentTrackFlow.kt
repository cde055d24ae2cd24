/*
 * Exposes a playback-state flow as a flow of current tracks by collecting the source through
 * CurrentTrackCollector.
 */
package dev.stave.ui.nowplaying

import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CurrentTrackFlow(private val flow: Flow<PlaybackState>) : Flow<DidlItem.Track?> {
  public override suspend fun collect(collector: FlowCollector<DidlItem.Track?>) {
    // Each downstream collect starts its own collection of the source.
    flow.collect(CurrentTrackCollector(collector))
  }
  }
