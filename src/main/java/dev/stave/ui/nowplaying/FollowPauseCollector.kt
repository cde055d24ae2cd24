package dev.stave.ui.nowplaying

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

// When observing starts, pause local playback if it is playing or buffering, so it
// doesn't play over the followed device.
internal class FollowPauseCollector(private val model: NowPlayingViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A null remote UDN means local playback is active; remote devices are never paused here.
        val local = model.activeRemoteUdn.value == null
        val sounding = model.state.value.isPlaying || model.state.value.isBuffering
        if (value && local && sounding) {
            // Cancellation is rethrown so collection still stops; other pause failures are only
            // logged.
            try {
                model.renderer.pause()
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                System.err.println("[Midebex] couldn't pause local playback on follow: ${e.message}")
            }
        }
    }
}
