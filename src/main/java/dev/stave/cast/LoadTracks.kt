/*
 * Replaces the queue and loads one track.
 */
package dev.stave.cast

import dev.stave.domain.model.DidlItem

internal fun CastRenderer.loadTracks(tracks: List<DidlItem.Track>, startIndex: Int, autoplay: Boolean) {
    if (tracks.isEmpty()) return
    queue.clear()
    queue.addAll(tracks)
    // Clamped: startIndex 7 with three tracks gives index 2.
    queueIndex = startIndex.coerceIn(0, queue.lastIndex)
    publishQueue()
    loadCurrent(autoplay)
}
