/*
 * Latches sawLive: it turns true on a live state while observing, resets when observing stops, and
 * otherwise stays unchanged.
 */
package dev.stave.ui.nowplaying

import kotlinx.coroutines.flow.FlowCollector

internal class SawLiveCollector(private val model: NowPlayingViewModel) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (obs, live) = value
        if (!obs) {
            model.sawLive.value = false
        } else if (live) {
            model.sawLive.value = true
        }
    }
}
