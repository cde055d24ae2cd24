package dev.stave.ui.browse

import androidx.lifecycle.ViewModel
import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.Renderer
import dev.stave.playback.LocalPlaybackGate
import dev.stave.ui.events.UiEvents
import dev.stave.ui.safeLaunch
import dev.stave.upnp.BrowseResult
import dev.stave.upnp.ContentDirectoryClient
import dev.stave.upnp.MediaCollector
import dev.stave.upnp.SearchBucketContainerId
import dev.stave.upnp.SearchBucketKind
import dev.stave.upnp.UpnpServiceHolder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * View model for the container browse flow. Holds the current node's state in a [StateFlow]
 * so Compose observes mutations.
 *
 * Resilience:
 *  - [load] cancels the prior in-flight load and re-checks a generation counter on completion so a late
 *    response from a superseded navigation cannot reorder or clobber the newest state.
 *  - Transient ContentDirectory failures (`"UPnP service not bound yet"` / `"Server no longer in registry"`)
 *    are retried with an exponential backoff (200/400/800/1600 ms = 5 attempts), each preceded by an SSDP
 *    rescan. Every other failure bypasses retry. The search bucket path shares the same retry wrapper.
 *  - A Single-Folder wrapper (exactly one Container + zero Tracks, not under `midebex:` or
 *    `midebex-search:`) is transparently unwrapped one level so the user sees its contents immediately.
 *
 * Per-row in-flight tracking ([busy]) lets the UI gate heavy resolution actions (`playContainer`,
 * `enqueueContainer`, `playNextContainer`) against double-tap.
 */
public class BrowseViewModel(
    internal val cd: ContentDirectoryClient,
    internal val renderer: Renderer,
    private val collector: MediaCollector,
    private val playGate: LocalPlaybackGate,
    internal val uiEvents: UiEvents,
    // Held for the retry loop's SSDP rescan and the server-name lookup.
    private val holder: UpnpServiceHolder,
) : ViewModel() {
    private val _state = MutableStateFlow<BrowseUiState>(BrowseUiState.Loading)

    public val state: StateFlow<BrowseUiState> = _state.asStateFlow()

    // Per-row busy tracking. The UI gates `playContainer` / `enqueueContainer` / `playNextContainer` on
    // this so a fast second tap on the row is a no-op.
    private val _busy = MutableStateFlow<Set<String>>(emptySet())

    public val busy: StateFlow<Set<String>> = _busy.asStateFlow()

    // Holds the in-flight [load] job so a rapid second navigation cancels it instead of racing it.
    private var loadJob: Job? = null

    // Generation token bumped on every [load]. Each load captures its own value and only writes the
    // resolved state if it still matches at completion time.
    private var loadGeneration: Long = 0L

    // Last `(udn, containerId)` request — replayed by [retry]; `null` before the first [load] call.
    private var lastRequest: BrowseRequest? = null

    // UDN → friendly name cache, filled from `holder.servers` on each [load]. Consulted when
    // composing user-facing failure copy.
    private val knownNames: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    public fun playRandomByGenre(
        udn: String,
        genre: String,
        busyKey: String = "genre:$genre",
    ) {
        // This is only a fast path to skip the gate. The atomic claim in [withBusy] is what
        // actually prevents a double run.
        if (_busy.value.contains(busyKey)) return
        playGate.request {
            withBusy(busyKey) {
                playRandomTracksByGenre(udn, genre)
            }
        }
    }

    /**
     * Loads the contents of a single ContentDirectory `containerId`. Cancels any prior in-flight load
     * and ignores completions from a superseded `generation` so a stale response cannot clobber the
     * newest state. `Loading` is set synchronously so the spinner appears immediately.
     */
    public fun load(
        udn: String,
        containerId: String,
    ) {
        // Snapshot the request before resolve so [retry] can replay it and the failure path can label it.
        val request = BrowseRequest(udn = udn, containerId = containerId)
        lastRequest = request
        rememberName(udn)
        // The generation is bumped before the old job is cancelled. Cancellation only lands at a
        // suspension point, so an old job that has already resolved is stopped by the generation
        // check instead.
        loadGeneration += 1L
        val generation = loadGeneration
        loadJob?.cancel()
        // Set before launching so the spinner replaces the previous node's content even while the
        // old job is still winding down.
        _state.value = BrowseUiState.Loading
        loadJob =
            safeLaunch {
                val next =
                    try {
                        resolve(request)
                    } catch (e: CancellationException) {
                        // Propagate cancellation so the structured-concurrency contract holds.
                        throw e
                    } catch (t: Throwable) {
                        // Backstop for anything [resolve] throws instead of returning a failure.
                        System.err.println(
                            "[Midebex/Browse] load($containerId) threw (${t::class.java.simpleName}):",
                        )
                        t.printStackTrace(System.err)
                        // Logs the stack trace, then shows per-context copy for this request
                        // rather than surfacing the exception text.
                        BrowseUiState.Error(friendlyError("", request), request)
                    }
                // Only the latest load's completion writes [_state].
                if (generation == loadGeneration) _state.value = next
            }
    }

    /** Re-issues the [lastRequest] after an [Error][BrowseUiState.Error] press; a no-op if none. */
    public fun retry() {
        val r = lastRequest ?: return
        // Replays through [load], so the retry gets a fresh generation and cancels anything still
        // in flight.
        load(r.udn, r.containerId)
    }

    /**
     * Resolves [request] into a terminal [BrowseUiState]. Wraps the inner ContentDirectory call in
     * [withRegistryRetry] for transient-failure recovery, then picks Content / Empty (with the
     * Single-Folder unwrap in between).
     *
     * Failure messages flow through [failureState] — the single source for log lines + the
     * user-facing [friendlyError] mapping.
     */
    private suspend fun resolve(request: BrowseRequest): BrowseUiState {
        val (udn, containerId) = request
        val result =
            withRegistryRetry {
                // Stave's own `midebex:` ids land in searches rather than a plain Browse.
                resolveResult(containerId, this, udn)
            }
        val success =
            when (result) {
                is BrowseResult.Success -> result
                is BrowseResult.Failure -> return failureState(result.message, request)
            }

        // Single-Folder unwrap. A non-synthetic container whose Browse returns exactly one Container +
        // zero Tracks is a wrapper; follow it one hop. The unwrap re-enters [withRegistryRetry] so a
        // transient registry hiccup mid-flow recovers the same way the initial Browse did.
        val containers = success.items.filterIsInstance<DidlItem.Container>()
        val tracks = success.items.filterIsInstance<DidlItem.Track>()
        val items: List<DidlItem> =
            if (
                !containerId.startsWith("midebex:") &&
                !containerId.startsWith("midebex-search:") &&
                containers.size == 1 &&
                tracks.isEmpty()
            ) {
                // Only one hop is followed; if the inner container is itself a wrapper, it is
                // shown as is. A failure here is reported against the outer request.
                when (val unwrapped = withRegistryRetry { browseFirstContainer(udn, containers) }) {
                    is BrowseResult.Success -> unwrapped.items
                    is BrowseResult.Failure -> return failureState(unwrapped.message, request)
                }
            } else {
                success.items
            }

        // An unwrapped wrapper whose inner container is empty yields `Empty`, not the wrapper.
        return if (items.isEmpty()) BrowseUiState.Empty(request) else BrowseUiState.Content(items, request)
    }

    /**
     * Fetches an album's tracks, sorted by disc then track number, with an artist fallback: if the
     * artist is set but the filtered query returned no tracks, retries without the filter to recover
     * from a track-versus-album artist mismatch.
     */
    internal suspend fun albumTracks(
        udn: String,
        album: String,
        artist: String?,
    ): BrowseResult {
        val first = cd.searchTracksByAlbum(udn, album, artist)
        val raw =
            if (artist != null &&
                first is BrowseResult.Success &&
                first.items.isEmpty()
            ) {
                cd.searchTracksByAlbum(udn, album, null)
            } else {
                first
            }
        // Failures pass through untouched; only successes are filtered to tracks and sorted.
        if (raw !is BrowseResult.Success) return raw
        return BrowseResult.Success(
            raw.items.filterIsInstance<DidlItem.Track>().sortedWith(
                compareBy({ it.discNumber ?: 0 }, { it.trackNumber ?: Int.MAX_VALUE }),
            ),
            raw.totalMatches,
        )
    }

    /**
     * Bucketed search: fetches per-bucket match counts and shows only the buckets with hits.
     *
     * Falls back to a plain flat [ContentDirectoryClient.searchAll] when no bucket has hits AND some
     * buckets could not be counted — a server with no usable signal degrades to the flat search rather
     * than showing nothing. [dev.stave.upnp.BucketCounts.uncounted] is the discriminator.
     */
    internal suspend fun bucketedSearch(
        udn: String,
        query: String,
        parentId: String,
    ): BrowseResult {
        val counts = cd.searchBucketCounts(udn, query)
        // Buckets appear in the declaration order of `SearchBucketKind.entries`, not ranked by
        // count.
        val shown = SearchBucketKind.entries.filter { counts.count(it) > 0 }
        // The flat search is used only when nothing has hits and at least one bucket went
        // uncounted. If every bucket counted zero, an empty success is returned and the screen
        // shows `Empty`.
        if (shown.isEmpty() && counts.uncounted.isNotEmpty()) {
            System.err.println(
                "[Midebex/Browse] search buckets uncounted (${counts.uncounted}); showing the flat result",
            )
            return cd.searchAll(udn, query)
        }
        val buckets =
            shown.map { kind ->
                DidlItem.Container(
                    SearchBucketContainerId.encode(kind, query),
                    parentId,
                    kind.label(),
                    counts.count(kind).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    null,
                    "object.container",
                    null,
                    true,
                )
            }
        return BrowseResult.Success(buckets)
    }

    /**
     * Retries [fetch] on transient ContentDirectory failures with exponential backoff, calling
     * [UpnpServiceHolder.rescan] before each retry. Returns the first result that is not a retryable
     * failure, or the last result once the retries are used up.
     *
     * Retryable: `"UPnP service not bound yet"`, `"Server no longer in registry"`.
     * Every other failure returns immediately.
     */
    private suspend fun withRegistryRetry(fetch: suspend () -> BrowseResult): BrowseResult {
        // One initial fetch plus four retries gives five attempts. The waits are 200, 400, 800 and
        // 1600 ms, about 3 s in total before the last fetch.
        var delayMs = 200L
        var result = fetch()
        repeat(4) {
            // A success, or any non-failure result, returns at once without a rescan or delay.
            val failure = result as? BrowseResult.Failure ?: return result
            if (failure.message !in RETRYABLE_MESSAGES) return result
            // SSDP rescan so a rebooted server can re-enter the registry before the retry.
            try {
                // A failed rescan is only logged. The retry still waits and fetches again.
                holder.rescan()
            } catch (e: Exception) {
                System.err.println("[Midebex/Browse] SSDP rescan failed: $e")
            }
            // `delay` is cancellable, so a superseding [load] stops the backoff instead of letting
            // it run to the end.
            delay(delayMs)
            delayMs *= 2
            result = fetch()
        }
        // If all five attempts hit a retryable failure, that last failure is returned as is.
        return result
    }

    /**
     * Single source for failure UX: logs the [raw] failure message with the originating [request] and
     * returns the matching [BrowseUiState.Error]. The UI only sees [friendlyError].
     */
    private fun failureState(
        raw: String,
        request: BrowseRequest,
    ): BrowseUiState {
        System.err.println("[Midebex/Browse] load(${request.containerId}) failed: $raw")
        return BrowseUiState.Error(friendlyError(raw, request), request)
    }

    /**
     * Translates a technical [raw] failure message into user-facing copy, substituting the server's
     * friendly name from [knownNames] (`"The music server"` fallback). Matches five shapes —
     * unbound service, registry-no-longer, missing ContentDirectory, timeout, search-unsupported — and
     * otherwise switches on the originating [request] for per-context copy (search / built-in list /
     * folder).
     */
    private fun friendlyError(
        raw: String,
        request: BrowseRequest,
    ): String {
        val server = knownNames[request.udn] ?: "The music server"
        val containerId = request.containerId
        return when {
            // The raw-message checks come before the containerId checks and are exact matches. The
            // constants must therefore equal the client's failure text character for character.
            raw == MSG_RAW_NOT_BOUND ->
                "Still starting up — try again in a moment."
            raw == MSG_RAW_NOT_IN_REGISTRY ->
                "$server isn't answering any more. Is it switched on?"
            raw == MSG_RAW_NO_CDS ->
                "$server doesn't share a music library."
            raw == MSG_RAW_TIMEOUT ->
                "$server is taking too long to answer."
            raw.startsWith("Server does not support Search: ") ->
                "$server doesn't support searching its library."
            // This must stay above the plain `midebex:` branch, because `midebex:search:` ids also
            // start with `midebex:`.
            containerId.startsWith("midebex:search:") ||
                containerId.startsWith("midebex-search:") ->
                "$server couldn't run that search."
            containerId.startsWith("midebex:") ->
                "$server couldn't open this list."
            else ->
                "$server couldn't open this folder."
        }
    }

    /**
     * Captures the friendly display name from `holder.servers.value` into [knownNames] so a subsequent
     * failure can substitute it. No-op if the server isn't in the snapshot or its name is blank.
     */
    private fun rememberName(udn: String) {
        // Entries are only added or overwritten, never removed. A server that has left
        // `holder.servers` is still named in the "isn't answering" copy.
        holder.servers.value.firstOrNull { it.udn == udn }?.friendlyName?.takeIf { it.isNotBlank() }
            ?.let { knownNames[udn] = it }
    }

    // --- Track rows -------------------------------------------------------------------------

    // Replaces the queue with [tracks] starting at [startIndex]; goes through the playback gate.
    public fun playTrackInContext(
        tracks: List<DidlItem.Track>,
        startIndex: Int,
    ) {
        playGate.request {
            renderer.load(tracks, startIndex)
        }
    }

    // Background enqueue of a single track, followed by a confirmation toast.
    public fun enqueueTrack(track: DidlItem.Track) {
        safeLaunch {
            renderer.enqueue(listOf(track))
            // The toast is posted only after `enqueue` returns without throwing.
            uiEvents.post("Added ‘${track.title}’ to the queue")
        }
    }

    // Empty queue: this starts audio, so it goes through the playback gate.
    // Non-empty: inserts in the background and posts a confirmation toast.
    public fun playNextTrack(track: DidlItem.Track) {
        // Queue emptiness is read at tap time and decides both gating and whether a toast is
        // posted.
        val queueEmpty = renderer.state.value.queue.isEmpty()
        if (queueEmpty) {
            playGate.request {
                renderer.playNext(listOf(track))
            }
        } else {
            safeLaunch {
                renderer.playNext(listOf(track))
                uiEvents.post("Playing next: ‘${track.title}’")
            }
        }
    }

    // --- Container rows (resolve via recursive Browse before acting) ------------------------

    /**
     * Resolves via recursive Browse, then replaces the queue — gated, as an explicit play intent.
     */
    public fun playContainer(
        udn: String,
        containerId: String,
    ) {
        if (_busy.value.contains(containerId)) return
        playGate.request {
            withBusy(containerId) {
                playContainerTracks(udn, containerId)
            }
        }
    }

    /**
     * Background enqueue — no gate. Double-tap guarded via [_busy].
     * [title] is an optional label for the container being added.
     */
    public fun enqueueContainer(
        udn: String,
        containerId: String,
        title: String? = null,
    ) {
        if (_busy.value.contains(containerId)) return
        safeLaunch {
            withBusy(containerId) { enqueueContainerTracks(udn, containerId, title) }
        }
    }

    /**
     * Empty queue: this starts audio, so it goes through the playback gate. Non-empty: background insert
     * behind the current track, no gate. [title] mirrors [enqueueContainer]'s label.
     */
    public fun playNextContainer(
        udn: String,
        containerId: String,
        title: String? = null,
    ) {
        if (_busy.value.contains(containerId)) return
        // Snapshot the empty-queue predicate at tap time.
        val startsAudio = renderer.state.value.queue.isEmpty()
        val action: suspend () -> Unit = {
            withBusy(containerId) {
                playNextContainerAction(udn, containerId, startsAudio, title)
            }
        }
        if (startsAudio) {
            playGate.request(action = action)
        } else {
            safeLaunch { runPlayNextAction(action) }
        }
    }

    /**
     * Resolves [containerId] into a non-empty list of [DidlItem.Track]. Returns `null` when collection
     * fails or finds nothing; the corresponding toast is already posted.
     */
    internal suspend fun collectOrSay(
        udn: String,
        containerId: String,
    ): List<DidlItem.Track>? =
        when (val r = collector.collect(udn, containerId)) {
            // Both a failed collection and an empty one post a toast and return `null`, so callers
            // need only check for `null`.
            MediaCollector.Collected.Failed -> {
                uiEvents.post(MSG_LOAD_FAILED)
                null
            }

            is MediaCollector.Collected.Tracks ->
                r.tracks.takeIf { it.isNotEmpty() }
                    ?: run {
                        uiEvents.post(MSG_NOTHING_TO_PLAY)
                        null
                    }
        }

    /**
     * Runs [block] while [key] is marked busy, using a CAS loop so `_busy` updates are never torn across
     * threads. No-ops immediately if `key` is already in [_busy]; non-reentrant by design.
     */
    private suspend fun withBusy(
        key: String,
        block: suspend () -> Unit,
    ) {
        // Early-out if a concurrent claim beat this call to the CAS — keeps the block non-reentrant.
        var claimed = false
        // Claims the key with a compare-and-set loop, so two taps racing on different threads
        // cannot both add the key. If the key is already present, the set is left unchanged and
        // `claimed` stays false.
        while (true) {
            val s = _busy.value
            val alreadyBusy = s.contains(key)
            val next = if (alreadyBusy) s else s + key
            if (_busy.compareAndSet(s, next)) {
                claimed = !alreadyBusy
                break
            }
        }
        // A caller that lost the claim returns without running `block`. The guard therefore holds
        // even when the `_busy` pre-check at the call site passed for both taps.
        if (!claimed) return
        try {
            block()
        } finally {
            // The key is removed in `finally`, so an exception or cancellation inside `block`
            // still frees the row. The loop retries until the set it read is the one it replaces,
            // so a claim of another key made in between is not dropped.
            while (true) {
                val s = _busy.value
                if (_busy.compareAndSet(s, s - key)) break
            }
        }
    }

    /** Renders a track count for human display — `"1 track"` vs. `"N tracks"`. */
    internal fun trackCount(n: Int): String = if (n == 1) "1 track" else "$n tracks"

    private companion object {
        const val MSG_LOAD_FAILED = "Couldn't load tracks from the server"
        const val MSG_NOTHING_TO_PLAY = "Nothing to play there"
        const val MSG_RAW_NOT_BOUND = "UPnP service not bound yet"
        const val MSG_RAW_NOT_IN_REGISTRY = "Server no longer in registry"
        const val MSG_RAW_NO_CDS = "Server does not expose a ContentDirectory service"
        const val MSG_RAW_TIMEOUT = "Browse timed out"

        /**
         * ContentDirectory failure messages worth retrying — both are transient UPnP-registry states.
         * All other failures short-circuit the retry.
         */
        val RETRYABLE_MESSAGES = setOf(MSG_RAW_NOT_BOUND, MSG_RAW_NOT_IN_REGISTRY)
    }
}
