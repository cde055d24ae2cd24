/*
 * Removes a queue entry and keeps the queue index on the same track. Removing the current entry
 * plays the next one with the same play state, or stops if it was the last.
 */
package dev.stave.upnp.renderer

internal suspend fun RemoteUpnpRenderer.removeQueueEntry(index: Int) {
    if (index !in queue.indices) return
    val wasCurrent = index == queueIndex
    val wasBeforeCurrent = index < queueIndex
    queue.removeAt(index)
    if (wasCurrent) {
        if (queueIndex >= queue.size) {
            queueIndex = -1
            stop()
            publishQueueState()
        } else {
            sendTrackAt(queueIndex, autoplay = _state.value.isPlaying)
        }
    } else {
        // Entries after the removed one shift down by one, so the index is lowered to keep naming
        // the current track.
        if (wasBeforeCurrent) queueIndex--
        preloadNextIfAny()
        publishQueueState()
    }
}
