/*
 * Removes one entry, then stops, reloads or reindexes depending on what was removed.
 */
package dev.stave.cast

import kotlinx.coroutines.flow.update

internal fun CastRenderer.removeFromQueue(index: Int) {
    if (index !in queue.indices) return
    val wasCurrent = index == queueIndex
    queue.removeAt(index)
    if (queue.isEmpty()) {
        queueIndex = -1
        cast.stop()
        _state.update { it.copy(current = null, isPlaying = false, isStopped = true) }
    } else if (wasCurrent) {
        // The next track takes the slot; removing the last one steps back.
        queueIndex = queueIndex.coerceAtMost(queue.lastIndex)
        // Resumes playback only if it was playing.
        loadCurrent(autoplay = _state.value.isPlaying)
    } else if (index < queueIndex) {
        queueIndex -= 1
    }
    publishQueue()
}
