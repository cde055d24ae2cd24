/*
 * Latches the last observed track while observing a live device, and clears it once either flag
 * turns false.
 */
package dev.stave.ui.nowplaying

import dev.stave.domain.model.DidlItem
import kotlinx.coroutines.flow.FlowCollector

internal class ObservedTrackCollector(private val model: NowPlayingViewModel) : FlowCollector<Triple<Boolean, Boolean, DidlItem.Track?>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, DidlItem.Track?>) {
        val (obs, live, cur) = value
        if (obs && live) {
            // A null current track leaves the previously latched track in place.
            if (cur != null) {
                model._lastObservedTrack.value = cur
            }
        } else {
            model._lastObservedTrack.value = null
        }
    }
}
