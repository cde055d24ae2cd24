package dev.stave.upnp.renderer

import dev.stave.domain.model.DidlItem

/** Append tracks to the queue. If empty, start playback. */
internal suspend fun RemoteUpnpRenderer.enqueueTracks(tracks: List<DidlItem.Track>) {
    if (tracks.isEmpty()) return
    val wasEmpty = queue.isEmpty()
    // This is -1 when the queue is empty. It is captured before appending so it names the old
    // tail.
    val previousLast = queue.lastIndex
    queue += tracks
    // The first track is loaded but not started.
    if (wasEmpty) sendTrackAt(0, autoplay = false)
    else {
        // The preload only needs refreshing when the current track was the
        // previous tail of the queue.
        if (queueIndex == previousLast) preloadNextIfAny()
        publishQueueState()
    }
}
