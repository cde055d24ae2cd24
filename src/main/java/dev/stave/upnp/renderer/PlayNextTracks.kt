package dev.stave.upnp.renderer

import dev.stave.domain.model.DidlItem

/**
 * Insert tracks **immediately after** the current track. If nothing was queued
 * yet, playback starts from the first track.
 */
internal suspend fun RemoteUpnpRenderer.playNextTracks(tracks: List<DidlItem.Track>) {
    if (tracks.isEmpty()) return
    val wasEmpty = queue.isEmpty()
    // A queueIndex of -1 inserts at 0, and an index past the end inserts at queue.size.
    val insertAt = (queueIndex + 1).coerceAtLeast(0).coerceAtMost(queue.size)
    queue.addAll(insertAt, tracks)
    if (wasEmpty) {
        // Unlike enqueueTracks, this starts playback immediately.
        sendTrackAt(0, autoplay = true)
    } else {
        // The next track has changed; refresh the preload and publish.
        preloadNextIfAny()
        publishQueueState()
    }
}
