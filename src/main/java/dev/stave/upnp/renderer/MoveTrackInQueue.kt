package dev.stave.upnp.renderer

/**
 * Moves a queue entry. Adjust [queueIndex] so the currently playing track
 * keeps its identity, then refresh the preload and publish the queue.
 */
internal suspend fun RemoteUpnpRenderer.moveTrackInQueue(from: Int, to: Int) {
    if (from == to) return
    // Out-of-range indices are ignored without publishing.
    if (from !in queue.indices || to !in queue.indices) return
    val item = queue.removeAt(from)
    queue.add(to, item)
    // For example, with queue [a,b,c,d] playing c at 2, moving 0 to 3 gives [b,c,d,a], so the
    // index becomes 1.
    queueIndex = when {
        from == queueIndex -> to
        from < queueIndex && to >= queueIndex -> queueIndex - 1
        from > queueIndex && to <= queueIndex -> queueIndex + 1
        else -> queueIndex
    }
    preloadNextIfAny()
    publishQueueState()
}
