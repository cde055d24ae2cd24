package dev.stave.cast

import kotlinx.coroutines.flow.update

internal suspend fun CastRenderer.setShuffle(enabled: Boolean) {
    // Early return keeps a repeated enable from overwriting the snapshot with shuffled order.
    if (enabled == _state.value.shuffleEnabled) return
    if (enabled) {
        // Keep the original order for restoring, then shuffle only the items after the current one.
        preShuffleSnapshot = queue.toList()
        // Index 2 of five items: items 0..2 stay in place, items 3..4 shuffle.
        if (queue.size > queueIndex + 1) {
            val head = queue.subList(0, queueIndex + 1).toList()
            val tail = queue.subList(queueIndex + 1, queue.size).shuffled()
            queue.clear()
            queue.addAll(head)
            queue.addAll(tail)
        }
    } else {
        preShuffleSnapshot?.let { snapshot ->
            // Tracks still queued keep their pre-shuffle order; tracks added while shuffled go last.
            val restored = snapshot.filter { it in queue } + queue.filter { it !in snapshot }
            queue.clear()
            queue.addAll(restored)
            preShuffleSnapshot = null
            val currentUrl = _state.value.current?.resourceUrl
            if (currentUrl != null) {
                // The first URL match wins; with no match, queueIndex stays as it was.
                val ix = queue.indexOfFirst { it.resourceUrl == currentUrl }
                if (ix >= 0) queueIndex = ix
            }
        }
    }
    _state.update { it.copy(shuffleEnabled = enabled) }
    publishQueue()
}
