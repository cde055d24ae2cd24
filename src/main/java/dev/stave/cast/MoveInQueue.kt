/*
 * Moves one queue entry, keeping queueIndex on the same track.
 */
package dev.stave.cast

internal fun CastRenderer.moveInQueue(from: Int, to: Int) {
    if (from !in queue.indices || to !in queue.indices || from == to) return
    val item = queue.removeAt(from)
    queue.add(to, item)
    // E.g. index 2, move 0 to 3: current shifts down to 1.
    queueIndex = when {
        queueIndex == from -> to
        from < queueIndex && to >= queueIndex -> queueIndex - 1
        from > queueIndex && to <= queueIndex -> queueIndex + 1
        else -> queueIndex
    }
    publishQueue()
}
