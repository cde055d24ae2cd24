/*
 * Streams every playback state from viewModel.rawCast when obs is true, and otherwise from
 * viewModel.renderer.
 */
package dev.stave.ui.nowplaying

import dev.stave.domain.renderer.PlaybackState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<PlaybackState>.emitTvState(viewModel: NowPlayingViewModel, obs: Boolean) {
  val flow = if (obs) viewModel.rawCast.playbackState else viewModel.renderer.state
  // Suspends until the chosen flow completes.
  emitAll(flow)
}
