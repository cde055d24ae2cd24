package dev.stave.upnp

import dev.stave.domain.model.DidlItem

/**
 * Walks a browsable container via [ContentDirectoryClient] and returns every Track under it,
 * depth-first, bounded by a maximum depth. Containers are walked but only Tracks are returned.
 */
class MediaCollector(private val cd: ContentDirectoryClient) {

    /** The result of walking a container: the resolved track list, or [Failed] if any browse within
     *  the subtree failed (partial results are discarded). */
    sealed interface Collected {
        data class Tracks(val tracks: List<DidlItem.Track>) : Collected
        data object Failed : Collected
    }

    /** Collect all tracks under [containerId] on [udn], depth-first, bounded by [maxDepth].
     *  Returns the flattened track list, or an empty list if any browse in the subtree failed. */
    suspend fun collectTracks(udn: String, containerId: String, maxDepth: Int = 8): List<DidlItem.Track> =
        when (val r = collect(udn, containerId, maxDepth)) {
            is Collected.Tracks -> r.tracks
            // A failed walk and an empty container both come back as an empty list here; use
            // [collect] to tell them apart.
            Collected.Failed -> emptyList()
        }

    /**
     * Like [collectTracks] but tells the caller whether the walk fully succeeded. If any browse in the
     * subtree comes back as [BrowseResult.Failure] we return [Collected.Failed] so the caller can surface
     * an error instead of silently using a partial subset.
     */
    suspend fun collect(udn: String, containerId: String, maxDepth: Int = 8): Collected {
        // One shared list that every recursion level appends to, so tracks come out in depth-first
        // browse order.
        val out = ArrayList<DidlItem.Track>()
        val ok = collect(udn, containerId, 0, maxDepth, out)
        return if (ok) Collected.Tracks(out) else Collected.Failed
    }

    /** Returns false if any browse in the subtree failed (partial data discarded via [Collected.Failed]). */
    private suspend fun collect(udn: String, containerId: String, depth: Int, maxDepth: Int, out: MutableList<DidlItem.Track>): Boolean {
        // Levels past maxDepth are skipped and still count as success, so deep tracks are dropped
        // silently. The default 8 browses depths 0 through 8, nine levels in all.
        if (depth > maxDepth) return true
        val r = cd.browse(udn, containerId)
        val items = when (r) {
            is BrowseResult.Success -> r.items
            is BrowseResult.Failure -> return false // mark incomplete; caller decides how to surface it
        }
        for (item in items) {
            when (item) {
                is DidlItem.Track -> out.add(item)
                is DidlItem.Container -> if (!item.isSynthetic) {
                    // Synthetic rows aren't real UPnP objects, so they are never browsed.
                    if (!collect(udn, item.id, depth + 1, maxDepth, out)) return false
                }
            }
        }
        return true
    }
}
