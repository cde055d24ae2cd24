package dev.stave.ui.nowplaying

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.stave.cast.raw.CastObserverApi
import dev.stave.data.StoredSession
import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState
import dev.stave.domain.renderer.Renderer
import dev.stave.domain.renderer.RepeatMode
import dev.stave.ui.safeLaunch
import dev.stave.upnp.ContentDirectoryClient
import dev.stave.upnp.MediaCollector
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class NowPlayingViewModel(
    internal val renderer: Renderer,
    internal val rawCast: CastObserverApi,
    private val cd: ContentDirectoryClient,
    private val collector: MediaCollector,
    private val playlistWriter: dev.stave.playlist.M3uPlaylistWriter,
    private val playlistStore: dev.stave.playlist.M3uPlaylistStore,
    private val sessionStore: dev.stave.data.SessionStore,
    private val settings: dev.stave.data.SettingsStore,
    private val uiEvents: dev.stave.ui.events.UiEvents,
    /** Gate consulted before actions that start local playback. */
    val playGate: dev.stave.playback.LocalPlaybackGate,
) : ViewModel() {

    /** Proxies the underlying Renderer's public state. */
    val state: StateFlow<PlaybackState> = renderer.state

    /** Raw cast observation state — true when attached to a cast device. */
    val observing: StateFlow<Boolean> = rawCast.observing

    /**
     * UDN of the remote renderer currently driving playback, or null when
     * playback is local (or the renderer isn't a [dev.stave.upnp.renderer.RendererCoordinator]).
     */
    val activeRemoteUdn: StateFlow<String?> =
        (renderer as? dev.stave.upnp.renderer.RendererCoordinator)?.activeRemoteUdn
            ?: MutableStateFlow<String?>(null).asStateFlow()

    /**
     * "Stage is live" — true while the observed cast session is alive, or,
     * when not observing, while a remote renderer drives the transport.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val observedSessionLive: StateFlow<Boolean> =
        combine(rawCast.observing, rawCast.sessionLive, activeRemoteUdn, ::Triple)
            .transformLatest { (observing, live, remoteUdn) ->
                if (observing) {
                    emit(live)
                } else {
                    // activeRemoteUdn is combined, so a change of remote renderer alone updates
                    // this flow.
                    emit(remoteUdn != null)
                }
            }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Whether the observed session has been live since observing started. */
    internal val sawLive = MutableStateFlow(false)

    /** True once a previously live observed session has been gone for
     *  [SESSION_DEAD_DEBOUNCE_MS]. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private val waitedLong = combine(rawCast.observing, observedSessionLive, ::Pair)
        .transformLatest { (observing, live) ->
            if (!observing) {
                // Reset when observing ends so the next observation starts without a remembered
                // live session.
                sawLive.value = false
                emit(false)
            } else if (live) {
                sawLive.value = true
                emit(false)
            } else {
                // Emit false before the debounce so a fresh drop clears any earlier true at once.
                emit(false)
                if (sawLive.value) {
                    // The delay is cancelled by transformLatest whenever observing or liveness
                    // changes, so a session that comes back within SESSION_DEAD_DEBOUNCE_MS never
                    // turns this true. A session that was never live since observing started never
                    // waits at all.
                    delay(SESSION_DEAD_DEBOUNCE_MS)
                    emit(true)
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Label for the empty follow card while observing, or null when there
     *  is no such card to show. */
    val followEmptyLabel: StateFlow<String?> =
        combine(rawCast.observing, observedSessionLive, sawLive, waitedLong, rawCast.connectedDeviceName) {
                // live is checked before long, and long before saw, so a returning session hides
                // the card text at once. The offline text replaces the waiting text only after the
                // debounce.
                observing, live, saw, long, device ->
            when {
                !observing -> null
                live -> null
                long -> "Remote $device offline? Pick a new source or disconnect"
                saw -> "Waiting for audio from $device…"
                else -> null
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** True when the observed session plays a live stream; seeking is
     *  disabled for it. */
    val observedIsLiveStream: StateFlow<Boolean> =
        combine(rawCast.observing, rawCast.playbackState) { observing, s ->
            observing && s.duration.inWholeMilliseconds == 0L
        }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Last track seen from the observed session, kept when the session
     *  drops so the card can still show it. */
    internal val _lastObservedTrack = MutableStateFlow<DidlItem.Track?>(null)

    init {
        viewModelScope.launch {
            combine(rawCast.observing, observedSessionLive, rawCast.playbackState, ::Triple)
                .collect { (observing, live, s) ->
                    if (!observing) return@collect
                    // Even while not live, a non-null track updates the cache so the card keeps
                    // the most recent one. A null track never clears it.
                    if (!live) {
                        if (s.current != null) _lastObservedTrack.value = s.current
                        return@collect
                    }
                    if (s.current != null) _lastObservedTrack.value = s.current
                }
        }
        viewModelScope.launch {
            combine(rawCast.observing, observedSessionLive, ::Pair).collect { (observing, live) ->
                if (observing && live) {
                    // sawLive is also set from waitedLong; it is reset only when observing ends.
                    sawLive.value = true
                }
            }
        }
        // Following a Cast session pauses local playback that would sound over it.
        viewModelScope.launch { rawCast.observing.collect(FollowPauseCollector(this@NowPlayingViewModel)) }
        viewModelScope.launch {
            rawCast.observing.collect { observing ->
                if (!observing) {
                    // The cache is cleared only when observing ends, so a new observation doesn't
                    // show the previous device's track.
                    _lastObservedTrack.value = null
                }
            }
        }
    }

    /** Enrichment cache key: trimmed, lower-cased "title|artist|album". */
    private fun enrichKey(t: DidlItem.Track): String =
        "${t.title.trim().lowercase()}|${(t.artist ?: "").trim().lowercase()}|${(t.album ?: "").trim().lowercase()}"

    /** Observed tracks get missing metadata from a matching track on the
     *  preferred server; matches are kept in a small LRU cache. */
    private val enrichmentCache = object : LinkedHashMap<String, DidlItem.Track>(
        ENRICH_CACHE_SIZE, 0.75f, true,
    ) {
        // With access order on, each get moves its entry to the end. Inserting the 257th entry
        // then evicts the least recently used one.
        override fun removeEldestEntry(eldest: Map.Entry<String, DidlItem.Track>): Boolean =
            size > ENRICH_CACHE_SIZE
    }
    /**
     * Distinctness only compares id, title and album. A change in artist or other fields alone
     * does not start a new lookup, although enrichKey includes the artist.
     */
    private val enrichmentInputs = combine(
        rawCast.observing,
        rawCast.playbackState.map { it.current }.distinctUntilChanged { a, b ->
            a?.id == b?.id && a?.title == b?.title && a?.album == b?.album
        },
        settings.preferredServerUdn,
        ::Triple,
    )
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private val enrichmentMatch: StateFlow<Pair<String, DidlItem.Track>?> = enrichmentInputs.transformLatest { (observing, observed, udn) ->
        if (!observing || observed == null || udn == null) {
            emit(null)
            return@transformLatest
        }
        val key = enrichKey(observed)
        val cached = enrichmentCache[key]
        if (cached != null) {
            emit(key to cached)
            return@transformLatest
        }
        // Clear the previous match before a lookup that may take up to ENRICH_TIMEOUT_MS.
        emit(null)
        val match = try {
            withTimeoutOrNull(ENRICH_TIMEOUT_MS) { lookupLocal(udn, observed) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        if (match != null) {
            enrichmentCache[key] = match
            emit(key to match)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val observedTrackEnriched: StateFlow<DidlItem.Track?> = combine(
        rawCast.observing,
        rawCast.playbackState.map { it.current },
        enrichmentMatch,
    ) { observing, observed, match ->
        if (!observing || observed == null) return@combine null
        // enrichmentMatch can still hold the previous track's result after the track changes.
        // Merge only when its key matches the current track, otherwise show the observed track as
        // is.
        if (match != null && match.first == enrichKey(observed)) {
            mergeMetadata(observed, match.second)
        } else observed
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Playback state for the transport controls: the observed session's
     *  state while observing, otherwise the local renderer's. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val tvState: StateFlow<PlaybackState> =
        rawCast.observing.flatMapLatest { observing ->
            if (observing) {
                // While observing but before the observed session reports any state, fall back to
                // the local renderer's current state.
                rawCast.playbackState.map { it ?: renderer.state.value }
            } else {
                renderer.state
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, renderer.state.value)

    /** Track shown while observing: the enriched observed track when live,
     *  falling back to the cached `_lastObservedTrack` when the session
     *  drops. */
    val tvTrack: StateFlow<DidlItem.Track?> = combine(
        rawCast.observing,
        observedSessionLive,
        observedTrackEnriched,
        _lastObservedTrack,
        renderer.state.map { it.current },
    ) { observing, live, observedEnriched, cached, localTrack ->
        if (!observing) return@combine null
        // Order matters. The enriched observed track comes first, then the local renderer's track,
        // then the last observed track. The cached track is kept whether the session is live or
        // not.
        when {
            live && observedEnriched != null -> observedEnriched
            live && localTrack != null -> localTrack
            live && cached != null -> cached   // live but no current track this tick — keep rendering
            !live && cached != null -> cached  // dead but cached — keep the last track on screen
            else -> null
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Sleep-timer countdown (minutes left). Null when timer is off. */
    internal val _sleepTimerMinutesLeft = MutableStateFlow<Int?>(null)
    val sleepTimerMinutesLeft: StateFlow<Int?> = _sleepTimerMinutesLeft.asStateFlow()
    private var sleepTimerJob: kotlinx.coroutines.Job? = null

    init {
        // The stored volume is truncated by toInt before it is applied.
        safeLaunch {
            // Seed the renderer's volume from the persisted setting.
            renderer.setVolume(settings.volumePercent.value.toInt())
        }
    }

    /** Start a countdown of [minutes] that stops playback at the end.
     *  Calling again replaces the existing timer. */
    fun startSleepTimer(minutes: Int) {
        // Cancel first so only one countdown job ever runs and updates the minutes left.
        cancelSleepTimer()
        _sleepTimerMinutesLeft.value = minutes
        sleepTimerJob = safeLaunch {
            var remaining = minutes
            while (remaining > 0) {
                // Counts in whole minutes. startSleepTimer(2) shows 2, then 1 after 60 s, then 0
                // after 120 s, and stops at that point. A value of 0 or less stops at once.
                delay(60_000)
                remaining--
                _sleepTimerMinutesLeft.value = remaining
            }
            // This always stops the local renderer, even while observing a cast session.
            renderer.stop()
            _sleepTimerMinutesLeft.value = null
        }
    }

    fun cancelSleepTimer() {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        _sleepTimerMinutesLeft.value = null
    }

    /** Replaces the queue with the given tracks and starts at [startIndex]. */
    fun playTracks(tracks: List<DidlItem.Track>, startIndex: Int) {
        playGate.request {
            renderer.load(tracks, startIndex)
        }
    }

    /** Append [tracks] to the end of the current queue. Not routed through
     *  [playGate]. */
    fun enqueueTracks(tracks: List<DidlItem.Track>) {
        safeLaunch { renderer.enqueue(tracks) }
    }

    /** Insert [tracks] right after the current track. Routed through
     *  [playGate] when the queue is empty, since that starts playback. */
    fun playNextTracks(tracks: List<DidlItem.Track>) {
        // Queue emptiness is read at call time. An empty queue means playNext starts playback, so
        // it goes through the gate.
        if (state.value.queue.isEmpty()) {
            playGate.request { renderer.playNext(tracks) }
        } else {
            safeLaunch { renderer.playNext(tracks) }
        }
    }

    /** Collect the tracks under [containerId] on [udn] and replace the queue
     *  with them, starting at index 0. Failures are reported through
     *  [uiEvents]. */
    fun playContainer(udn: String, containerId: String) {
        playGate.request {
            collectContainerOrSay(udn, containerId)?.let { renderer.load(it, 0) }
        }
    }

    /** Append the tracks under [containerId] to the end of the current
     *  queue. Counterpart to [playContainer], not gated like [enqueueTracks]. */
    fun enqueueContainer(udn: String, containerId: String) {
        safeLaunch {
            collectContainerOrSay(udn, containerId)?.let { renderer.enqueue(it) }
        }
    }

    /** Collect the tracks under [containerId] on [udn] and insert them right
     *  after the current track. Routed through the gate when the queue is
     *  empty. */
    fun playNextContainer(udn: String, containerId: String) {
        val action: suspend () -> Unit = {
            collectContainerOrSay(udn, containerId)?.let { renderer.playNext(it) }
        }
        // Same gating rule as playNextTracks, read before collecting.
        if (state.value.queue.isEmpty()) playGate.request(action = action)
        else safeLaunch { action() }
    }

    /** Collect the audio tracks under a container. Returns them, or null
     *  after posting a message when collecting failed or found nothing. */
    private suspend fun collectContainerOrSay(udn: String, containerId: String): List<DidlItem.Track>? =
        when (val r = collector.collect(udn, containerId)) {
            is MediaCollector.Collected.Tracks -> {
                // An empty container is reported and nothing is loaded.
                if (r.tracks.isEmpty()) {
                    uiEvents.post("Nothing to play there")
                    null
                } else r.tracks
            }
            MediaCollector.Collected.Failed -> {
                uiEvents.post("Couldn't load tracks from the server")
                null
            }
        }

    /**
     * Append [tracks] to the queue and switch playback to the first appended
     * track. Does nothing for an empty list. Routed through [playGate].
     */
    fun enqueueAndPlay(tracks: List<DidlItem.Track>) {
        if (tracks.isEmpty()) return
        playGate.request {
            // Read the size before enqueue so it is the index of the first appended track. For
            // example, with a 4-track queue the new tracks start at index 4.
            val insertIndex = state.value.queue.size
            renderer.enqueue(tracks)
            // insertIndex is the position of the first appended track.
            renderer.skipToQueueItem(insertIndex)
            renderer.play()
        }
    }

    /** Pick [count] random tracks from the UDN's library and start playback. */
    fun loadRandomTracks(udn: String, count: Int) {
        playGate.request {
            try {
                // Any failure other than cancellation is reported with the same retry message as a
                // Failure result.
                when (val r = cd.randomTracks(udn, count)) {
                    is dev.stave.upnp.BrowseResult.Success -> {
                        val tracks = r.items.filterIsInstance<DidlItem.Track>()
                        if (tracks.isEmpty()) {
                            uiEvents.post("No tracks found on server.")
                            return@request
                        }
                        renderer.load(tracks, 0)
                    }
                    is dev.stave.upnp.BrowseResult.Failure -> {
                        System.err.println("[Midebex] random tracks failed: ${r.message}")
                        uiEvents.post("Couldn't pick random tracks right now. Try again in a moment.")
                    }
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (t: Throwable) {
                t.printStackTrace()
                uiEvents.post("Couldn't pick random tracks right now. Try again in a moment.")
            }
        }
    }

    // ===== Transport forwarder actions =====
    // Actions that check `rawCast.observing` send the command to the
    // observed cast session while observing, otherwise to the local renderer.

    fun togglePlay() {
        safeLaunch {
            if (rawCast.observing.value)
                // While observing, decide between pause and play from the observed state, not the
                // local renderer's.
                if (tvState.value.isPlaying) rawCast.pause() else rawCast.play()
            else if (state.value.isPlaying) renderer.pause() else renderer.play()
        }
    }

    fun setVolume(percent: Int) = safeLaunch {
        if (rawCast.observing.value) {
            rawCast.setVolume(percent)
        } else {
            // The persisted volume is only updated while playback is local.
            renderer.setVolume(percent)
            // Persist only while no remote renderer drives playback, so a remote device's volume
            // never becomes the stored setting.
            if (activeRemoteUdn.value == null) settings.setVolumePercent(percent)
        }
    }

    /** Bump volume by one scroll-step in [direction] (non-negative = up).
     *  Step size comes from [dev.stave.data.SettingsStore.volumeScrollStep];
     *  the result is clamped to 0..100. */
    fun bumpVolume(direction: Int) = safeLaunch {
        val step = settings.volumeScrollStep.value.toInt()
        val delta = if (direction >= 0) step else -step
        if (rawCast.observing.value) {
            // Base the step on the observed session's volume while observing, not the local
            // renderer's.
            val current = tvState.value.volumePercent
            // For example, a step of 5 at 98 gives 103, which is clamped to 100. setVolume, by
            // contrast, passes its percent through unclamped.
            val next = (current + delta).coerceIn(0, 100)
            rawCast.setVolume(next)
        } else {
            val current = state.value.volumePercent
            val next = (current + delta).coerceIn(0, 100)
            renderer.setVolume(next)
            if (activeRemoteUdn.value == null) settings.setVolumePercent(next)
        }
    }

    fun next() = safeLaunch {
        if (rawCast.observing.value) rawCast.next() else renderer.next()
    }

    fun previous() = safeLaunch {
        if (rawCast.observing.value) rawCast.previous() else renderer.previous()
    }

    fun stop() = safeLaunch {
        if (rawCast.observing.value) rawCast.stop() else renderer.stop()
    }

    fun seekTo(position: Duration) = safeLaunch {
        if (rawCast.observing.value) {
            // Live streams can't seek — drop the command there.
            if (observedIsLiveStream.value) return@safeLaunch
            rawCast.seek(position)
        } else {
            renderer.seekTo(position)
        }
    }

    fun skipToQueueItem(index: Int) = safeLaunch {
        if (rawCast.observing.value) rawCast.jumpToQueueItem(index)
        else renderer.skipToQueueItem(index)
    }

    /**
     * Queue edits always go to the local renderer, even while observing.
     */
    fun removeFromQueue(index: Int) = safeLaunch { renderer.removeFromQueue(index) }

    fun moveInQueue(from: Int, to: Int) = safeLaunch { renderer.moveInQueue(from, to) }

    fun clearQueue() = safeLaunch { renderer.clearQueue() }

    fun cycleRepeat() = safeLaunch {
        // Cycles OFF to ALL to ONE and back to OFF, starting from the displayed state (the
        // observed session's state while observing).
        val next = when (tvState.value.repeatMode) {
            RepeatMode.OFF -> RepeatMode.ALL
            RepeatMode.ALL -> RepeatMode.ONE
            RepeatMode.ONE -> RepeatMode.OFF
        }
        if (rawCast.observing.value) rawCast.setRepeatMode(next)
        else renderer.setRepeatMode(next)
    }

    fun toggleShuffle() = safeLaunch {
        // Flips the displayed shuffle state, so while observing it toggles the observed session's
        // setting.
        val enabled = !tvState.value.shuffleEnabled
        if (rawCast.observing.value) rawCast.setShuffle(enabled)
        else renderer.setShuffle(enabled)
    }

    /** Write the current queue as an M3U playlist to [destination]. An empty
     *  queue is a no-op; all feedback goes through [uiEvents]. */
    fun saveQueueTo(destination: java.io.File) = safeLaunch {
        val tracks = state.value.queue
        if (tracks.isEmpty()) {
            uiEvents.post("Queue is empty — nothing to save.")
            return@safeLaunch
        }
        val ok = playlistWriter.write(destination, tracks)
        uiEvents.post(
            if (ok) "Saved ${tracks.size} tracks to ${destination.name}"
            else "Couldn't write playlist to ${destination.name}",
        )
    }

    /** Replace the queue with the tracks listed in [file] and report the
     *  count through [uiEvents]. */
    fun loadFromPlaylist(file: java.io.File) {
        playGate.request {
            val tracks = playlistStore.load(file)
            if (tracks.isEmpty()) {
                uiEvents.post("Couldn't read any tracks from ${file.name}")
                return@request
            }
            renderer.load(tracks, 0)
            uiEvents.post("Loaded ${tracks.size} tracks from ${file.nameWithoutExtension}")
        }
    }

    /** One-tap save of the queue to the playlist library under an
     *  auto-derived name. */
    fun quickSaveToLibrary() = safeLaunch {
        val tracks = state.value.queue
        if (tracks.isEmpty()) {
            uiEvents.post("Queue is empty — nothing to save.")
            return@safeLaunch
        }
        val name = deriveAutoName(tracks)
        val written = playlistStore.saveToLibrary(name, tracks)
        uiEvents.post(
            if (written != null) "Saved to library as ${written.nameWithoutExtension}"
            else "Quick-save failed",
        )
    }

    /** Derive a sensible auto-name for a queue. Strategies in order:
     *    1. All tracks share (artist, album) → "$artist - $album".
     *    2. All tracks share an artist → "$artist mix".
     *    3. One artist has more than 60% of the tracks → "$artist mix".
     *    4. Otherwise an empty string. */
    private fun deriveAutoName(tracks: List<DidlItem.Track>): String {
        // Artist falls back to albumArtist, and tracks with neither are left out of the set. A
        // single-artist set can therefore still include tracks with no artist.
        val byArtist = tracks.mapNotNull { it.artist ?: it.albumArtist }.toSet()
        val byAlbum = tracks.mapNotNull { it.album }.toSet()
        if (byArtist.size == 1 && byAlbum.size == 1) {
            return "${byArtist.single()} - ${byAlbum.single()}"
        }
        if (byArtist.size == 1) {
            return "${byArtist.single()} mix"
        }
        val dominant = tracks.mapNotNull { it.artist ?: it.albumArtist }
            .groupingBy { it }.eachCount().maxByOrNull { it.value }
        // Integer form of "more than 60%". With 10 tracks, 7 by one artist gives 70 > 60 and names
        // it; 6 gives 60, which does not. Tracks with no artist still count in tracks.size.
        if (dominant != null && dominant.value * 10 > tracks.size * 6) {
            return "${dominant.key} mix"
        }
        return ""
    }

    /** Replace the queue with the playlist's tracks and start playback. */
    fun loadPlaylist(file: java.io.File) {
        playGate.request {
            val tracks = playlistStore.load(file)
            if (tracks.isEmpty()) {
                uiEvents.post("Playlist was empty or couldn't be read.")
                return@request
            }
            // Unlike loadFromPlaylist, this passes autoplay = true explicitly.
            renderer.load(tracks, 0, autoplay = true)
            uiEvents.post("Loaded ${tracks.size} track${if (tracks.size == 1) "" else "s"}")
        }
    }

    /** Append the playlist's tracks to the current queue. */
    fun appendPlaylist(file: java.io.File) = safeLaunch {
        val tracks = playlistStore.load(file)
        if (tracks.isEmpty()) {
            uiEvents.post("Playlist was empty or couldn't be read.")
            return@safeLaunch
        }
        renderer.enqueue(tracks)
        uiEvents.post("Appended ${tracks.size} track${if (tracks.size == 1) "" else "s"}")
    }

    /** List saved playlists in the app's library. */
    suspend fun listLibraryPlaylists(): List<dev.stave.playlist.PlaylistFile> =
        playlistStore.listLibrary()

    /**
     * Restore the queue from the last saved session, if there is one, at
     * its saved index and position. Loads the tracks without auto-playing.
     */
    fun restoreSessionIfAny() = safeLaunch {
        val session = sessionStore.load() ?: return@safeLaunch
        if (session.queue.isEmpty()) return@safeLaunch
        // The queue is non-empty here, so lastIndex is at least 0. For example, a saved index of
        // 12 on a 10-track queue becomes 9.
        val safeIndex = session.queueIndex.coerceIn(0, session.queue.lastIndex)
        renderer.load(session.queue, safeIndex, autoplay = false)
        // Give the renderer a moment after load() before seeking to the
        // saved position; a failed seek is ignored.
        delay(300)
        // A zero position skips the seek and starts from the beginning.
        if (session.position.inWholeMilliseconds > 0) {
            runCatching { renderer.seekTo(session.position) }
        }
    }

    /** Save the current queue, queue index and position as the session
     *  snapshot. */
    suspend fun snapshotSession() {
        val s = renderer.state.value
        sessionStore.save(
            StoredSession(
                queue = s.queue,
                queueIndex = s.queueIndex,
                position = s.position,
            )
        )
    }

    /** Fill gaps in the observed track's metadata from the matching local
     *  track. Observed values win, except parentId, which prefers the local
     *  one when it isn't blank. */
    private fun mergeMetadata(observed: DidlItem.Track, local: DidlItem.Track): DidlItem.Track {
        // copy keeps the observed title, artist, album and id. Only the listed fields are filled
        // from the local track.
        return observed.copy(
            date = observed.date ?: local.date,
            trackNumber = observed.trackNumber ?: local.trackNumber,
            discNumber = observed.discNumber ?: local.discNumber,
            composer = observed.composer ?: local.composer,
            genre = observed.genre ?: local.genre,
            mimeType = observed.mimeType ?: local.mimeType,
            sampleFrequency = observed.sampleFrequency ?: local.sampleFrequency,
            bitsPerSample = observed.bitsPerSample ?: local.bitsPerSample,
            channels = observed.channels ?: local.channels,
            bitrate = observed.bitrate ?: local.bitrate,
            // keep local parentId if it has one
            parentId = if (local.parentId.isNotBlank()) local.parentId else observed.parentId,
        )
    }

    private companion object {
        /** How long a live observed session must stay gone before
         *  `waitedLong` turns true. */
        private const val SESSION_DEAD_DEBOUNCE_MS = 20_000L
        /** Max wall time for [lookupLocal]'s metadata-enrichment search. */
        private const val ENRICH_TIMEOUT_MS = 5000L
        /** Upper bound on the cached (remote track -> local track) pairs;
         *  the oldest entries are evicted first. */
        private const val ENRICH_CACHE_SIZE = 256
    }

    /** Search the server [udn] for an audio item matching the observed
     *  track's title, and its artist when known. Among the hits, one on the
     *  same album is preferred; otherwise the first hit is returned. */
    internal suspend fun lookupLocal(udn: String, observed: DidlItem.Track): DidlItem.Track? {
        // A blank title gives no search and no match.
        val title = observed.title.takeIf { it.isNotBlank() } ?: return null
        val artist = observed.artist?.takeIf { it.isNotBlank() }
        val criteria = buildString {
            append("upnp:class derivedfrom \"object.item.audioItem\"")
            // Backslashes are escaped before quotes so the backslashes added for quotes aren't
            // doubled. For example, a"b\ becomes a\"b\\.
            append(" and dc:title = \"${title.escapeForCriteria()}\"")
            if (artist != null) append(" and upnp:artist = \"${artist.escapeForCriteria()}\"")
        }
        // Only the first five hits are considered for the album preference.
        val r = cd.search(udn, criteria, maxResults = 5)
        return when (r) {
            is dev.stave.upnp.BrowseResult.Success -> {
                val hits = r.items.filterIsInstance<DidlItem.Track>()
                val wantAlbum = observed.album?.trim()?.lowercase()
                if (wantAlbum != null) {
                    // Album names are compared trimmed and lower-cased, the same way as in
                    // enrichKey.
                    hits.firstOrNull { it.album?.trim()?.lowercase() == wantAlbum }
                        ?: hits.firstOrNull()
                } else hits.firstOrNull()
            }
            is dev.stave.upnp.BrowseResult.Failure -> null
        }
    }

    private fun String.escapeForCriteria(): String =
        replace("\\", "\\\\").replace("\"", "\\\"")

}
