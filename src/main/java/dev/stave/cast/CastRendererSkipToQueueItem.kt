package dev.stave.cast

internal suspend fun CastRenderer.skipToQueueItem(index: Int) {
    // Out-of-range indexes, including any index on an empty queue, are ignored.
    if (index !in queue.indices) return
    queueIndex = index
    loadCurrent(true)
}
