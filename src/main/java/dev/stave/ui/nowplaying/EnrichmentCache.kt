package dev.stave.ui.nowplaying

import dev.stave.domain.model.DidlItem

// Access-ordered LRU of enriched tracks, keyed by string and capped at 256 entries.
class EnrichmentCache : LinkedHashMap<String, DidlItem.Track>(64, 0.75f, true) {
    /**
     * Evicts the least recently accessed entry once a put exceeds 256.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DidlItem.Track>?) = size > 256
}
