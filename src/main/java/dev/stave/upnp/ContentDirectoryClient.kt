package dev.stave.upnp

import dev.stave.data.SettingsStore
import dev.stave.domain.model.DidlItem
import dev.stave.domain.model.parseGenres
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.meta.RemoteDevice
import org.jupnp.model.meta.Service
import org.jupnp.model.types.UDAServiceType
import org.jupnp.support.contentdirectory.callback.Browse
import org.jupnp.support.contentdirectory.callback.Search
import org.jupnp.support.model.BrowseFlag
import org.jupnp.support.model.DIDLContent
import org.jupnp.support.model.SortCriterion

/**
 * Read-only client for a server's ContentDirectory: browse, search and random picks.
 */
class ContentDirectoryClient(
    private val holder: UpnpServiceHolder,
    internal val parser: DidlParser,
    internal val settings: SettingsStore,
) {
    /**
     * Fetches the children of [containerId] (defaults to the root "0").
     */
    suspend fun browse(
        udn: String,
        containerId: String = ROOT,
    ): BrowseResult {
        // These lookups fail fast, before any network request.
        val cp = holder.controlPoint
            ?: return BrowseResult.Failure("UPnP service not bound yet")
        val device = holder.findDevice(udn)
            ?: return BrowseResult.Failure("Server no longer in registry")
        val service = cdService(device)
            ?: return BrowseResult.Failure("Server does not expose a ContentDirectory service")

        // When the timeout wins, the continuation is cancelled but the request may still complete
        // later. The callbacks check `cont.isActive` for that case. A null result becomes "Browse
        // timed out".
        return withTimeoutOrNull(BROWSE_TIMEOUT_MS) {
            suspendCancellableCoroutine<BrowseResult> { cont ->
                cp.execute(object : Browse(
                    service,
                    containerId,
                    BrowseFlag.DIRECT_CHILDREN,
                    "*",
                    0L,
                    null,
                    SortCriterion(true, "dc:title"),
                ) {
                    override fun success(invocation: ActionInvocation<*>) {
                        // The continuation may already be cancelled by the timeout; skip parsing
                        // then.
                        if (!cont.isActive) return
                        val didlXml = invocation.getOutput("Result")?.value as? String
                        // A missing or empty Result yields no items without calling the parser.
                        val items = if (didlXml.isNullOrEmpty()) emptyList() else parser.parse(didlXml)
                        cont.resume(
                            BrowseResult.Success(items, readTotalMatches(invocation) ?: items.size.toLong())
                        )
                    }

                    // `success` is overridden above and does its own parsing with [parser], so
                    // these hooks stay no-ops.
                    override fun received(actionInvocation: ActionInvocation<*>?, didl: DIDLContent?) = Unit

                    override fun updateStatus(status: Browse.Status?) = Unit

                    override fun failure(
                        invocation: ActionInvocation<*>?,
                        operation: UpnpResponse?,
                        defaultMsg: String?,
                    ) {
                        if (cont.isActive) cont.resume(BrowseResult.Failure(defaultMsg ?: "Browse failed"))
                    }
                })
            }
        } ?: BrowseResult.Failure("Browse timed out")
    }

    /**
     * Asks the server for the parent container ID of [containerId] via BrowseMetadata.
     */
    suspend fun getContainerParent(udn: String, containerId: String): String? {
        val cp = holder.controlPoint ?: return null
        val device = holder.findDevice(udn) ?: return null
        val service = cdService(device) ?: return null
        // No timeout here, so this suspends until `received` or `failure` runs. `success` is not
        // overridden, so the parsed DIDL arrives through `received`.
        return suspendCancellableCoroutine { cont ->
            val callback = object : Browse(
                service,
                containerId,
                BrowseFlag.METADATA,
                "*",
                0L,
                null,
                SortCriterion(true, "dc:title"),
            ) {
                override fun received(actionInvocation: ActionInvocation<*>?, didl: DIDLContent?) {
                    if (!cont.isActive) return
                    // Prefers the first container's parent and falls back to the first item's. It
                    // resumes with null when the metadata holds neither.
                    val parentId = didl?.containers?.firstOrNull()?.parentID
                        ?: didl?.items?.firstOrNull()?.parentID
                    cont.resume(parentId)
                }

                override fun updateStatus(status: Browse.Status?) = Unit

                override fun failure(
                    invocation: ActionInvocation<*>?,
                    operation: UpnpResponse?,
                    defaultMsg: String?,
                ) {
                    System.err.println("[Midebex] BrowseMetadata(parent of $containerId) failed: $defaultMsg")
                    if (cont.isActive) cont.resume(null)
                }
            }
            cp.execute(callback)
        }
    }

    /**
     * UPnP `Search` action: runs a CDS search with the given UPnP search [criteria] under
     * [containerId] ("0" = search everything). Returns at most [maxResults] items starting at
     * [firstResult]; the server-reported grand total is in [BrowseResult.Success.totalMatches].
     */
    suspend fun search(
        udn: String,
        criteria: String,
        containerId: String = ROOT,
        firstResult: Long = 0,
        maxResults: Long? = null,
        filter: String = "*",
    ): BrowseResult {
        val cp = holder.controlPoint
            ?: return BrowseResult.Failure("UPnP service not bound yet")
        val device = holder.findDevice(udn)
            ?: return BrowseResult.Failure("Server no longer in registry")
        val service = cdService(device)
            ?: return BrowseResult.Failure("Server does not expose a ContentDirectory service")

        // Unlike browse, search has no timeout of its own. Callers wait until `success` or
        // `failure` runs.
        return suspendCancellableCoroutine { cont ->
            val callback = try {
                object : Search(
                    service,
                    containerId,
                    criteria,
                    filter,
                    firstResult,
                    maxResults,
                ) {
                    override fun success(invocation: ActionInvocation<*>) {
                        if (!cont.isActive) return
                        val didlXml = invocation.getOutput("Result")?.value as? String
                        val items = if (didlXml.isNullOrEmpty()) emptyList() else parser.parse(didlXml)
                        cont.resume(
                            BrowseResult.Success(items, readTotalMatches(invocation) ?: items.size.toLong())
                        )
                    }

                    override fun received(actionInvocation: ActionInvocation<*>?, didl: DIDLContent?) = Unit

                    override fun updateStatus(status: Search.Status?) = Unit

                    override fun failure(
                        invocation: ActionInvocation<*>?,
                        operation: UpnpResponse?,
                        defaultMsg: String?,
                    ) {
                        if (cont.isActive) cont.resume(BrowseResult.Failure(defaultMsg ?: "Search failed"))
                    }
                }
            } catch (ex: IllegalArgumentException) {
                // Service doesn't expose a "Search" action.
                if (cont.isActive) cont.resume(
                    BrowseResult.Failure(
                        SEARCH_UNSUPPORTED_PREFIX + (ex.message ?: "no Search action")
                    )
                )
                // The continuation is already resumed and nothing was executed, so `execute` below
                // is skipped.
                return@suspendCancellableCoroutine
            }
            cp.execute(callback)
        }
    }

    /** Reads the "TotalMatches" output arg as a Long, tolerant of Int/Long/String encodings. */
    internal fun readTotalMatches(invocation: ActionInvocation<*>?): Long? {
        // Returns null when there is no invocation or no TotalMatches output. A non-numeric string
        // also yields null.
        val raw = invocation?.getOutput("TotalMatches")?.value ?: return null
        return when (raw) {
            is Long -> raw
            is Int -> raw.toLong()
            is Number -> raw.toLong()
            else -> raw.toString().toLongOrNull()
        }
    }

    /**
     * Searches for albums by a specific artist name.
     * Criteria: upnp:class derivedfrom "object.container.album.musicAlbum" and upnp:artist = "..."
     */
    suspend fun searchAlbumsByArtist(udn: String, artistName: String): BrowseResult {
        // The value sits inside double quotes in the criteria, so `"` and `\` must be escaped. For
        // example, `Say "Hi"` becomes `Say \"Hi\"`.
        val escapedArtist = upnpEscape(artistName)
        val criteria = "$ALBUM_CRITERIA and upnp:artist = \"$escapedArtist\""
        return search(udn, criteria)
    }

    /**
     * Searches for tracks by a specific artist name.
     * Criteria: upnp:class derivedfrom "object.item.audioItem" and upnp:artist = "..."
     */
    suspend fun searchTracksByArtist(udn: String, artistName: String): BrowseResult {
        val escapedArtist = upnpEscape(artistName)
        val criteria = "$TRACK_CRITERIA and upnp:artist = \"$escapedArtist\""
        return search(udn, criteria)
    }

    /**
     * Searches for albums by genre.
     * Criteria: upnp:class derivedfrom "object.container.album.musicAlbum" and upnp:genre contains "..."
     */
    suspend fun searchAlbumsByGenre(udn: String, genreName: String): BrowseResult {
        val escaped = upnpEscape(genreName)
        val criteria = "$ALBUM_CRITERIA and upnp:genre contains \"$escaped\""
        return search(udn, criteria)
    }

    /**
     * Searches for albums by exact title.
     * Criteria: upnp:class derivedfrom "object.container.album.musicAlbum" and dc:title = "..."
     */
    suspend fun searchAlbumsByTitle(udn: String, albumTitle: String): BrowseResult {
        val escaped = upnpEscape(albumTitle)
        val criteria = "$ALBUM_CRITERIA and dc:title = \"$escaped\""
        return search(udn, criteria)
    }

    /**
     * Searches for tracks by album title (and optionally artist).
     * Criteria: upnp:class derivedfrom "object.item.audioItem" and upnp:album = "..."
     */
    suspend fun searchTracksByAlbum(udn: String, albumTitle: String, artist: String? = null): BrowseResult {
        val escapedAlbum = upnpEscape(albumTitle)
        var criteria = "$TRACK_CRITERIA and upnp:album = \"$escapedAlbum\""
        // A null or blank artist adds no artist clause.
        if (!artist.isNullOrBlank()) {
            val escapedArtist = upnpEscape(artist)
            criteria += " and upnp:artist = \"$escapedArtist\""
        }
        return search(udn, criteria)
    }

    /**
     * Searches for albums by year.
     * Criteria: upnp:class derivedfrom "object.container.album.musicAlbum" and dc:date contains "..."
     */
    suspend fun searchAlbumsByYear(udn: String, year: String): BrowseResult {
        val escaped = upnpEscape(year)
        val criteria = "$ALBUM_CRITERIA and dc:date contains \"$escaped\""
        return search(udn, criteria)
    }

    /**
     * Searches for albums whose title or artist contains [query].
     */
    suspend fun searchByTitle(udn: String, query: String): BrowseResult {
        val escaped = upnpEscape(query)
        val criteria = "$ALBUM_CRITERIA and (dc:title contains \"$escaped\" or upnp:artist contains \"$escaped\")"
        return search(udn, criteria)
    }

    /**
     * Searches albums and tracks whose title or artist contains [query] in parallel and returns
     * the albums followed by the tracks, each ranked by [rankedSort]. The combined result carries
     * no server total.
     */
    suspend fun searchAll(udn: String, query: String): BrowseResult = coroutineScope {
        val escaped = upnpEscape(query)
        val albumCrit = "$ALBUM_CRITERIA and (dc:title contains \"$escaped\" or upnp:artist contains \"$escaped\")"
        val trackCrit = "$TRACK_CRITERIA and (dc:title contains \"$escaped\" or upnp:artist contains \"$escaped\")"
        val albums = async { searchAllAlbums(this@ContentDirectoryClient, udn, albumCrit) }
        val tracks = async { searchAllTracks(this@ContentDirectoryClient, udn, trackCrit) }
        // The results come back in list order: index 0 is albums, index 1 is tracks.
        val results = awaitAll(albums, tracks)
        val albumResult = results[0]
        val albumItems = (albumResult as? BrowseResult.Success)?.items.orEmpty()
        val trackItems = (results[1] as? BrowseResult.Success)?.items.orEmpty()
        val items = rankedSort(albumItems, query) + rankedSort(trackItems, query)
        // Nothing found and the album search failed: report that failure.
        if (items.isEmpty() && albumResult is BrowseResult.Failure) {
            albumResult
        } else {
            BrowseResult.Success(items)
        }
    }

    /**
     * Runs one Search, turning an exception into a [BrowseResult.Failure] so one failing query
     * doesn't tear down the coroutineScope and cancel the other.
     */
    internal suspend fun searchGuarded(udn: String, criteria: String): BrowseResult = try {
        search(udn, criteria)
    } catch (ce: kotlinx.coroutines.CancellationException) {
        throw ce // don't swallow structured-concurrency cancellation
    } catch (e: Exception) {
        BrowseResult.Failure(e.message ?: "Search failed")
    }

    // ---- Per-bucket search ----

    /**
     * Match rank of [s] for [q]. 0 = starts with the query (also after a leading "the "/"a "/"an "),
     * 1 = query starts at a word boundary, 2 = substring inside a word (or empty query), 3 = no match.
     * Lower sorts first.
     */
    private fun matchRank(s: String?, q: String): Int {
        // Only the query is trimmed. Both sides are lowercased, and a null title counts as "".
        val query = q.lowercase().trim()
        if (query.isEmpty()) return 2
        val t = s.orEmpty().lowercase()
        // The prefixes are stripped in sequence, so "the a band" reduces to "band". For the query
        // "beat": "The Beatles" ranks 0, "Sgt beat" ranks 1, "Heartbeat" ranks 2 and "Drums" ranks
        // 3.
        val stripped = t.removePrefix("the ").removePrefix("a ").removePrefix("an ")
        if (stripped.startsWith(query) || t.startsWith(query)) return 0
        // Strong: query matches at a word boundary somewhere, but isn't a leading word.
        var i = t.indexOf(query)
        while (i >= 0) {
            // A match counts as a word start when the preceding character is neither a letter nor
            // a digit, such as a space, hyphen or bracket.
            if (i == 0 || !t[i - 1].isLetterOrDigit()) return 1
            i = t.indexOf(query, i + 1)
        }
        // Moderate: substring inside a word.
        if (t.contains(query)) return 2
        // Weak: not contained at all.
        return 3
    }

    /** CDS criteria string for one bucket. */
    private fun bucketCriteria(kind: SearchBucketKind, query: String): String {
        val escaped = upnpEscape(query)
        return when (kind) {
            SearchBucketKind.AlbumsByTitle ->
                "$ALBUM_CRITERIA and dc:title contains \"$escaped\""
            SearchBucketKind.AlbumsByArtist ->
                "$ALBUM_CRITERIA and upnp:artist contains \"$escaped\""
            SearchBucketKind.Artists ->
                "upnp:class derivedfrom \"object.container.person.musicArtist\" and dc:title contains \"$escaped\""
            SearchBucketKind.TracksByTitle ->
                "$TRACK_CRITERIA and dc:title contains \"$escaped\""
            SearchBucketKind.TracksByArtist ->
                "$TRACK_CRITERIA and upnp:artist contains \"$escaped\""
        }
    }

    internal suspend fun countFor(udn: String, query: String, kind: SearchBucketKind): Long? {
        val r = try {
            search(udn, bucketCriteria(kind, query), maxResults = 1L)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            System.err.println("[Midebex/Search] count for $kind threw: $e")
            null
        }
        // A failed search or a thrown exception also makes the count unknown.
        val ok = r as? BrowseResult.Success ?: return null
        return when {
            // A positive TotalMatches is trusted. A zero total with no items is a real empty
            // bucket. A zero total that still came with items means the count is hidden, so it
            // is reported as unknown (null).
            ok.totalMatches > 0 -> ok.totalMatches
            ok.items.isEmpty() -> 0L // true empty
            else -> null // store hides the count → unknown
        }
    }

    /** Runs the per-bucket count searches in parallel and collects each bucket's `TotalMatches`;
     *  buckets whose count is unknown are reported in the unknown set. */
    suspend fun searchBucketCounts(udn: String, query: String): BucketCounts = coroutineScope {
        // `map` starts every `async` before `associate` awaits any of them, so all five counts run
        // concurrently.
        val counts = SearchBucketKind.entries
            .map { kind -> kind to async { searchBucketCount(this@ContentDirectoryClient, kind, udn, query) } }
            .associate { (kind, deferred) -> kind to deferred.await() }
        // An unknown count is stored as 0 in its field; callers tell it apart through
        // `uncounted`.
        BucketCounts(
            albumsByTitle = counts[SearchBucketKind.AlbumsByTitle] ?: 0L,
            albumsByArtist = counts[SearchBucketKind.AlbumsByArtist] ?: 0L,
            artists = counts[SearchBucketKind.Artists] ?: 0L,
            tracksByTitle = counts[SearchBucketKind.TracksByTitle] ?: 0L,
            tracksByArtist = counts[SearchBucketKind.TracksByArtist] ?: 0L,
            uncounted = counts.filterValues { it == null }.keys,
        )
    }

    /** Runs the full Search for one bucket and ranks the items against [query] by the bucket's
     *  key field (title, or the artist falling back to the title). */
    suspend fun expandSearchBucket(udn: String, kind: SearchBucketKind, query: String): BrowseResult {
        val r = search(udn, bucketCriteria(kind, query))
        if (r !is BrowseResult.Success) return r
        // AlbumsByArtist and TracksByArtist rank by artist and fall back to the title when it is
        // missing. For tracks, albumArtist is tried before the title.
        val keyOf: (DidlItem) -> String? = when (kind) {
            SearchBucketKind.AlbumsByTitle, SearchBucketKind.Artists, SearchBucketKind.TracksByTitle ->
                { it -> it.title }
            SearchBucketKind.AlbumsByArtist ->
                { it -> (it as? DidlItem.Container)?.artist ?: it.title }
            SearchBucketKind.TracksByArtist ->
                { it -> (it as? DidlItem.Track)?.let { t -> t.artist ?: t.albumArtist } ?: it.title }
        }
        return BrowseResult.Success(
            items = rankedSortBy(r.items, query, keyOf),
            totalMatches = r.totalMatches,
        )
    }

    /** Orders [items] by the match rank of their [keyOf] value, then by that key, then by title. */
    private fun rankedSortBy(
        items: List<DidlItem>,
        query: String,
        keyOf: (DidlItem) -> String?,
    ): List<DidlItem> =
        items.sortedWith(
            compareBy(
                { matchRank(keyOf(it), query) },
                { (keyOf(it) ?: it.title).lowercase() },
                { it.title.lowercase() },
            )
        )

    /**
     * Returns [list] ordered for relevance to [query]. Each entry is ranked by the best (lowest)
     * match tier across its title and its artist. Ties (same tier) break alphabetically by title.
     */
    private fun rankedSort(list: List<DidlItem>, query: String): List<DidlItem> =
        list.sortedWith(
            compareBy(
                { minOf(matchRank(it.title, query), matchRank(rankedSortArtistOf(it), query)) },
                { it.title.lowercase() },
            )
        )

    private fun rankedSortArtistOf(item: DidlItem): String? = when (item) {
        is DidlItem.Container -> item.artist
        is DidlItem.Track -> item.artist ?: item.albumArtist
    }

    // ---- Random picks ----

    /** Random pick of albums from the whole library. */
    suspend fun randomAlbums(udn: String, count: Int): BrowseResult =
        randomFromFullList(udn, ALBUM_CRITERIA, count)

    /** Random pick of tracks from the whole library. */
    suspend fun randomTracks(udn: String, count: Int): BrowseResult =
        randomFromFullList(udn, TRACK_CRITERIA, count)

    /** Random pick of tracks whose `upnp:genre` contains [genreName]. */
    suspend fun randomTracksByGenre(udn: String, genreName: String, count: Int): BrowseResult =
        randomFromFullList(
            udn,
            "$TRACK_CRITERIA and upnp:genre contains \"${upnpEscape(genreName)}\"",
            count,
            applyExclusions = false,
        )

    /**
     * Picks [count] distinct random items matching [criteria] by fetching single items at random
     * offsets of the full result list. The list's total is cached per criteria for
     * [RANDOM_CACHE_TTL_MS]. With [applyExclusions], items whose genres are in the user's excluded
     * set are dropped and replaced in later waves.
     */
    private suspend fun randomFromFullList(
        udn: String,
        criteria: String,
        count: Int,
        applyExclusions: Boolean = true,
    ): BrowseResult = coroutineScope {
        // A non-positive count returns empty without any request.
        if (count <= 0) return@coroutineScope BrowseResult.Success(emptyList(), 0L)

        val now = System.currentTimeMillis()
        // The lock only guards map access; it is never held across a suspending search.
        val cached = synchronized(randomCacheLock) {
            randomCountCache[criteria]?.takeIf { now - it.fetchedAt < RANDOM_CACHE_TTL_MS }
        }
        val total = if (cached != null) {
            cached.total
        } else {
            // The probe asks for one item just to learn the total. If the server sends no
            // TotalMatches, the total falls back to the item count, so it can be only 0 or 1.
            val probe = search(udn, criteria, maxResults = 1L)
            if (probe !is BrowseResult.Success) return@coroutineScope probe
            synchronized(randomCacheLock) {
                // The timestamp is taken before the probe, so the entry's age counts from the
                // start of this pick.
                randomCountCache[criteria] = RandomCountCacheEntry(probe.totalMatches, now)
            }
            probe.totalMatches
        }
        if (total <= 0L) return@coroutineScope BrowseResult.Success(emptyList(), 0L)

        val excluded = if (applyExclusions) {
            settings.randomExcludedGenres.value.map { it.lowercase(Locale.ROOT) }.toSet()
        } else {
            emptySet()
        }
        // The target is capped at the total. For example, count 20 with total 7 wants 7.
        val want = minOf(count.toLong(), total).toInt()
        val gate = Semaphore(RANDOM_CONCURRENCY)
        val tried = HashSet<Long>()
        val picked = ArrayList<DidlItem>()
        var fetchedAny = false
        var wave = 0
        // First wave plus up to MAX_RANDOM_TOPUP_WAVES top-ups for picks lost to failures or exclusions.
        while (picked.size < want && wave <= MAX_RANDOM_TOPUP_WAVES && tried.size < total) {
            val need = want - picked.size
            val indices = ArrayList<Long>(need)
            // `tried` rejects repeated offsets, so no offset is fetched twice across waves. The
            // `tried.size < total` bound keeps this from spinning once all offsets are used.
            while (indices.size < need && tried.size < total) {
                val index = Random.nextLong(total)
                if (tried.add(index)) indices.add(index)
            }
            // One Search per offset (firstResult = index, maxResults = 1). The semaphore keeps at
            // most RANDOM_CONCURRENCY of them in flight.
            val pages = indices.map { index ->
                async { gate.withPermit { search(udn, criteria, firstResult = index, maxResults = 1L) } }
            }.awaitAll()
            for (page in pages) {
                // Failed or empty pages are skipped. Their offsets stay in `tried`, so the next
                // wave draws different ones.
                val item = (page as? BrowseResult.Success)?.items?.firstOrNull() ?: continue
                fetchedAny = true
                // An excluded item still counts as fetched, which stops the stale-cache retry. It
                // just leaves room for a later wave to fill.
                if (!matchesExcludedGenre(item, excluded)) picked.add(item)
            }
            wave++
        }
        // Only a cached total can be stale, so the cache entry is dropped and the pick runs once
        // more. That second run probes a fresh total, so `cached` is null there and it cannot
        // recurse again.
        if (!fetchedAny && cached != null) {
            // The cached total may be stale; recount and try again.
            synchronized(randomCacheLock) { randomCountCache.remove(criteria) }
            return@coroutineScope randomFromFullList(udn, criteria, count, applyExclusions)
        }
        // May hold fewer than `count` items when waves run out. The total is the library-wide
        // count, not the pick size.
        BrowseResult.Success(picked, total)
    }

    /** True if the item carries any genre from [excludedLowercase]. Tracks read [DidlItem.Track.genre]
     *  (raw multi-value UPnP string, split via [parseGenres]); containers read `extras["genre"]`. */
    internal fun matchesExcludedGenre(item: DidlItem, excludedLowercase: Set<String>): Boolean {
        // An empty exclusion set skips genre parsing; randomTracksByGenre always passes one.
        if (excludedLowercase.isEmpty()) return false
        val rawGenre = when (item) {
            is DidlItem.Track -> item.genre
            is DidlItem.Container -> item.extras["genre"]
        }
        // Both sides use Kotlin's locale-independent lowercasing, so the comparison does not
        // depend on the device locale.
        return parseGenres(rawGenre).any { it.lowercase() in excludedLowercase }
    }

    /** Drops the cached random-pick totals. Call after a library change so the next random pick
     *  recounts against the updated catalogue. */
    fun invalidateRandomCache() {
        synchronized(randomCacheLock) { randomCountCache.clear() }
    }

    /** Escape for a double-quoted CDS search value (escapes `\` and `"`). */
    private fun upnpEscape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun cdService(device: RemoteDevice): Service<RemoteDevice, *>? =
        device.findService(UDAServiceType("ContentDirectory", 1))

    // Per Search-criteria string, the last known `TotalMatches` and when it was fetched; entries
    // older than RANDOM_CACHE_TTL_MS are refetched.
    internal data class RandomCountCacheEntry(val total: Long, val fetchedAt: Long)
    /**
     * Keyed by the full criteria string, so each genre pick has its own total. Read and written
     * only under randomCacheLock.
     */
    internal val randomCountCache = LinkedHashMap<String, RandomCountCacheEntry>()
    internal val randomCacheLock = Any()

    companion object {
        /** UPnP object id of every ContentDirectory's root. */
        const val ROOT: String = "0"

        /**
         * Prefix of the [BrowseResult.Failure] message returned by [search] when the server's
         * ContentDirectory has no Search action.
         */
        const val SEARCH_UNSUPPORTED_PREFIX: String = "Server does not support Search: "

        // 12 seconds, applied only to browse.
        private const val BROWSE_TIMEOUT_MS = 12_000L

        private const val ALBUM_CRITERIA = "upnp:class derivedfrom \"object.container.album.musicAlbum\""

        private const val TRACK_CRITERIA = "upnp:class derivedfrom \"object.item.audioItem\""

        // 10 minutes.
        internal const val RANDOM_CACHE_TTL_MS = 10 * 60_000L

        /** Number of random-pick fetches allowed in flight at once. */
        internal const val RANDOM_CONCURRENCY = 2

        /** Hard cap on top-up waves before we give up and return what we have. */
        private const val MAX_RANDOM_TOPUP_WAVES = 3
    }
}
