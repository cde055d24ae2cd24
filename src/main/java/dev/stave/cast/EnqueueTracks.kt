/*
 * Appends tracks without loading anything; a previously empty queue points its index at 0.
 */
package dev.stave.cast

import dev.stave.domain.model.DidlItem

internal fun CastRenderer.enqueueTracks(tracks: List<DidlItem.Track>) {
    if (tracks.isEmpty()) return
    val wasEmpty = queue.isEmpty()
    queue.addAll(tracks)
    publishQueue()
    if (wasEmpty) queueIndex = 0
}
