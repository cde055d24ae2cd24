package dev.stave.upnp

import dev.stave.domain.model.DidlItem
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Picks up to [count] random items (clamped to the total) from all matches of
 * [criteria]. The total match count comes from a 1-entry search, cached per
 * (UDN, criteria) for ten minutes.
 *
 * When [applyExclusions] is true, items whose genre matches one of the random
 * excluded genres from settings are dropped, and each wave over-requests to
 * compensate.
 *
 * Items are fetched at random offsets in at most three waves.
 */
internal suspend fun CoroutineScope.randomFromFullList(
    count: Int,
    udn: String,
    criteria: String,
    applyExclusions: Boolean,
    client: ContentDirectoryClient,
): BrowseResult {
    if (count <= 0) return BrowseResult.Success(emptyList(), 0)

    val cacheKey = "$udn|$criteria"
    // Taken before the count search, so the cache entry's age counts from when the request
    // started.
    val now = System.currentTimeMillis()
    val cachedTotal = synchronized(client.randomCacheLock) {
        client.randomCountCache[cacheKey]
            ?.takeIf { now - it.fetchedAt < ContentDirectoryClient.RANDOM_CACHE_TTL_MS }
            ?.total
    }
    val total: Long = cachedTotal ?: run {
        val countResult = client.search(udn, criteria, firstResult = 0L, maxResults = 1L, filter = "@id")
        val t = when (countResult) {
            is BrowseResult.Failure -> return countResult
            is BrowseResult.Success -> countResult.totalMatches
        }
        synchronized(client.randomCacheLock) {
            client.randomCountCache[cacheKey] =
                ContentDirectoryClient.RandomCountCacheEntry(t, now)
        }
        t
    }
    // A zero total would make nextLong(0, 0) throw, so an empty result set returns here.
    if (total <= 0) return BrowseResult.Success(emptyList(), 0)

    val excluded = if (applyExclusions) {
        client.settings.randomExcludedGenres.value
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    } else {
        emptySet()
    }

    // Target never exceeds total, and toInt is exact because the minimum is at most count.
    val target = minOf(count.toLong(), total).toInt()

    // At most two offset searches run at once.
    val waveGate = Semaphore(ContentDirectoryClient.RANDOM_CONCURRENCY)

    val filter = "dc:title,upnp:class,upnp:artist,dc:creator,upnp:album,upnp:genre,upnp:albumArtURI,res,res@protocolInfo,res@duration,res@sampleFrequency,res@bitsPerSample,res@bitrate,res@size,res@nrAudioChannels"

    // Offsets already requested in earlier waves.
    val pickedOffsets = LinkedHashSet<Long>()

    val collected = ArrayList<DidlItem>()
    val seenIds = LinkedHashSet<String>()
    var attempts = 0
    while (collected.size < target && attempts < 3) {
        attempts++

        val needed = target - collected.size
        // Over-requests to cover duplicates, null results and excluded genres: needed 10 asks for
        // 15 offsets, needed 1 asks for 3.
        val wantThisWave = needed + maxOf(needed / 2, 2)
        val thisWave = LinkedHashSet<Long>()

        // Draw offsets not used by earlier waves.
        var tries = 0
        // Capped at eight draws per wanted offset, so the loop ends once most offsets are used up;
        // a wave may then hold fewer offsets.
        while (thisWave.size < wantThisWave && tries < wantThisWave * 8) {
            val candidate = Random.nextLong(0L, total)

            if (candidate !in pickedOffsets) {
                thisWave.add(candidate)
            }

            tries++
        }

        // No unused offsets could be drawn
        if (thisWave.isEmpty()) break
        pickedOffsets.addAll(thisWave)

        val pageItems = thisWave.map { offset ->
            async { searchWaveItem(waveGate, client, udn, criteria, offset, filter) }
        }.awaitAll()

        for (item in pageItems.filterNotNull()) {
            if (collected.size >= target) break
            // Items are deduplicated by id; excluded items are skipped and not added to seenIds.
            if (item.id !in seenIds) {
                if (!client.matchesExcludedGenre(item, excluded)) {
                    seenIds.add(item.id)
                    collected.add(item)
                }
            }
        }
    }
    // After three waves the list may still be shorter than target.
    return BrowseResult.Success(collected, total)
}
