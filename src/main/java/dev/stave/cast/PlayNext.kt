/*
 * Inserts tracks after the current one; into an empty queue, starts playing them.
 */
package dev.stave.cast

import dev.stave.domain.model.DidlItem

internal fun CastRenderer.playNext(tracks: List<DidlItem.Track>) {
    if (tracks.isEmpty()) return
    if (queue.isEmpty()) {
        queue.addAll(tracks)
        queueIndex = 0
        publishQueue()
        loadCurrent(autoplay = true)
    } else {
        // Capping keeps the insert position within bounds.
        val insertAt = (queueIndex + 1).coerceAtMost(queue.size)
        queue.addAll(insertAt, tracks)
        publishQueue()
    }
}
