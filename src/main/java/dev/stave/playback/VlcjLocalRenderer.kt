package dev.stave.playback

import dev.stave.domain.model.DidlItem

/**
 * Returns indices into [current], ordered as the matching tracks appear in
 * [snapshot].
 *
 * Tracks are matched by `(id, resourceUrl)`, consumed in order so duplicated
 * tracks are each assigned a distinct position, one per occurrence, in
 * first-seen order. Any index of [current] with no snapshot match is
 * appended at the end, in ascending order.
 */
internal fun restorePreShuffleOrder(
    snapshot: List<DidlItem.Track>,
    current: List<DidlItem.Track>,
): List<Int> {
    // The NUL separator keeps ("a","bc") and ("ab","c") apart.
    fun trackKey(t: DidlItem.Track) = "${t.id}\u0000${t.resourceUrl}"
    val buckets =
        HashMap<String, ArrayDeque<Int>>().apply {
            current.forEachIndexed { index, track ->
                getOrPut(trackKey(track)) { ArrayDeque() }.addLast(index)
            }
        }
    val indices = ArrayList<Int>(current.size)
    for (track in snapshot) {
        // A snapshot entry absent from current, or beyond its count there, adds nothing.
        buckets[trackKey(track)]?.removeFirstOrNull()?.let { indices.add(it) }
    }
    val placed = indices.toHashSet()
    // If only index 1 of 3 matched, the result is [1, 0, 2].
    for (i in current.indices) {
        if (i !in placed) {
            indices.add(i)
        }
    }
    return indices
}
