package dev.stave.cast

import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState
import dev.stave.domain.renderer.RepeatMode
import dev.stave.domain.renderer.ScopedRenderer
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import su.litvak.chromecast.api.v2.ChromeCast
import su.litvak.chromecast.api.v2.ChromeCastSpontaneousEvent
import su.litvak.chromecast.api.v2.ChromeCastSpontaneousEventListener
import su.litvak.chromecast.api.v2.MediaStatus

/**
 * Google Cast [ScopedRenderer]. Drives a Cast receiver through [CastIntegration].
 *
 * The renderer binds to [targetDeviceId], follows the matching session when it
 * shows up, and issues LOAD/PAUSE/PLAY/etc. for the local queue.
 */
class CastRenderer(
    internal val cast: CastIntegration,
    val targetDeviceId: String,
    initialVolumePercent: Int = 100,
) : ScopedRenderer {

    override val state: StateFlow<PlaybackState>

    internal val _state = MutableStateFlow(PlaybackState(volumePercent = initialVolumePercent))
    init { state = _state.asStateFlow() }

    /**
     * SupervisorJob keeps a failed child, such as one sync attempt, from cancelling the poller and
     * the session collector.
     */
    private val scope = CoroutineScope(cast.libraryDispatcher + SupervisorJob())
    private var attached = false
    private var positionPollerJob: Job? = null

    internal val queue = mutableListOf<DidlItem.Track>()
    // Serializes all queue mutation and the receiver calls that depend on it.
    private val queueCtx: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    // Set once the user picks a volume; keeps syncVolumeFromDevice() from overwriting it.
    @Volatile internal var volumeUserOverride = false

    internal val spontaneousListener = ChromeCastSpontaneousEventListener { event ->
        if (!attached) return@ChromeCastSpontaneousEventListener
        when (event.type) {
            ChromeCastSpontaneousEvent.SpontaneousEventType.MEDIA_STATUS -> {
                // A status that fails to parse is ignored rather than clearing state.
                val status = runCatching { event.getData(MediaStatus::class.java) }.getOrNull()
                    ?: return@ChromeCastSpontaneousEventListener
                onMediaStatus(status)
            }
            ChromeCastSpontaneousEvent.SpontaneousEventType.CLOSE -> {
                // Session dropped; state is left as it is and only logged here.
                System.err.println("[MidebexCast/Renderer] CLOSE event \u2014 freezing state, reconnect loop will handle resumption")
            }
            else -> Unit
        }
    }

    /** True once a LOAD was sent for the current queue. While false, play() loads the
     *  current track instead of just resuming the receiver. */
    @Volatile internal var hasMediaOnReceiver = false

    /** Last idle reason reported by the receiver. */
    private var lastIdleReason: MediaStatus.IdleReason? = null

    /** Timestamp of the most recent pause-like command we issued (pause, stop).
     *  MEDIA_STATUS messages that arrive within the suppress window reporting PLAYING are
     *  treated as stale and do not override the pause intent. */
    @Volatile private var lastPauseLikeCommandMs: Long = 0L

    /** Timestamp of the most recent play command. Non-buffering MEDIA_STATUS reports that
     *  aren't PLAYING and arrive within the suppress window are treated as stale. */
    @Volatile private var lastPlayLikeCommandMs: Long = 0L

    /** Timestamp of the most recent user-initiated stop. */
    @Volatile private var lastUserStopMs: Long = 0L

    /** Queue order from before shuffle was enabled; restored when shuffle is turned off.
     *  Null = no shuffle in effect. */
    internal var preShuffleSnapshot: List<DidlItem.Track>? = null

    fun attach() {
        if (attached) return
        attached = true
        cast.selectDevice(targetDeviceId)
        // The poller checks the session on every tick, so it can start before any session exists.
        startStatusPoller()

        // Watch the ambient session. When it attaches to our target device, listen for
        // its events and pull the receiver's volume and current metadata.
        scope.launch {
            cast.session.collect { s ->
                if (s == null || s.deviceId != targetDeviceId) {
                    return@collect
                }
                // This runs for every session emission that matches the target device, so each
                // matching session gets the listener.
                s.backing.registerListener(spontaneousListener)

                // Retry with growing delays until the receiver reports a volume.
                launch {
                    var delayMs = INITIAL_VOLUME_SYNC_DELAY_MS
                    repeat(VOLUME_SYNC_MAX_ATTEMPTS) {
                        delay(delayMs)
                        if (syncVolumeFromDevice(s.backing)) return@launch
                        // The delays run 250, 500, 1000, then 2000 ms for the remaining five
                        // attempts, so the receiver gets about 11.75 s in all to report a volume.
                        delayMs = (delayMs * 2).coerceAtMost(VOLUME_SYNC_MAX_DELAY_MS)
                    }
                }

                // Poll a few times so the current track shows up before the first push.
                launch {
                    // There are up to 5 polls, 400 ms apart, so the wait is about 2 s. Polling
                    // stops as soon as any source has set a current track.
                    repeat(METADATA_BOOTSTRAP_ATTEMPTS) {
                        runCatching { s.backing.mediaStatus }.getOrNull()?.let { onMediaStatus(it) }
                        if (_state.value.current != null) return@launch
                        delay(METADATA_BOOTSTRAP_INTERVAL_MS)
                    }
                }
            }
        }
    }

    /** Copies the receiver's volume into the state. Returns true when done (or when the
     *  user already chose a volume), false when the receiver reported none. */
    internal fun syncVolumeFromDevice(cc: ChromeCast): Boolean {
        if (volumeUserOverride) return true
        return runCatching {
            val level = cc.status?.volume?.level ?: return@runCatching false
            // The receiver level is 0.0..1.0; for example, 0.374 becomes 37. Out-of-range levels
            // clamp to 0..100.
            val pct = (level.toDouble() * 100).roundToInt().coerceIn(0, 100)
            _state.update { it.copy(volumePercent = pct) }
            true
        }.onFailure { e ->
            System.err.println("[MidebexCast/Renderer] initial volume sync failed: ${e.message}")
        }.getOrDefault(false)
    }

    override fun detach() {
        if (!attached) return
        attached = false
        // The listener is removed before control is released and the scope is cancelled, so no
        // late event reaches onMediaStatus().
        runCatching { cast.session.value?.backing?.unregisterListener(spontaneousListener) }
        positionPollerJob?.cancel();  positionPollerJob = null

        cast.releaseControl()
        hasMediaOnReceiver = false
        // This cancels the poller, the session collector, the retry loops and any pending
        // post-LOAD pause.
        scope.cancel()
    }

    internal fun onMediaStatus(status: MediaStatus) {
        val playerState = status.playerState
        val idleReason = status.idleReason
        lastIdleReason = idleReason

        // Map PlayerState to booleans. `isBuffering` collapses LOADING/BUFFERING so the UI
        // can render a loading overlay.
        val rawIsPlaying = playerState == MediaStatus.PlayerState.PLAYING
        val isBuffering  = playerState == MediaStatus.PlayerState.BUFFERING ||
            playerState == MediaStatus.PlayerState.LOADING
        val isPaused     = playerState == MediaStatus.PlayerState.PAUSED
        // IDLE counts as stopped unless a play command was issued within the suppress window.
        val rawIsStopped = playerState == MediaStatus.PlayerState.IDLE && !isBuffering
        val now = System.currentTimeMillis()
        val withinPauseCooldown = now - lastPauseLikeCommandMs < TRANSPORT_SUPPRESS_MS
        val withinPlayCooldown = now - lastPlayLikeCommandMs < TRANSPORT_SUPPRESS_MS
        // A pause within the last TRANSPORT_SUPPRESS_MS forces PLAYING reports to read as not
        // playing, and a play within that window forces PAUSED or IDLE reports to read as playing.
        // For example, with a pause at t=0, a PLAYING status at t=1200 ms gives isPlaying=false,
        // while one at t=1600 ms gives true.
        val isPlaying = when {
            // Recent pause beats a PLAYING report from a buffered earlier snapshot.
            rawIsPlaying && withinPauseCooldown -> false
            // Recent play-tap beats a PAUSED/IDLE report from a buffered earlier snapshot.
            !rawIsPlaying && withinPlayCooldown && !isBuffering -> true
            else -> rawIsPlaying
        }
        val isStopped = rawIsStopped && !withinPlayCooldown

        // Publish what this message tells us; other fields stay as they are.
        _state.update {
            it.copy(
                isPlaying  = isPlaying,
                isBuffering = isBuffering,
                isStopped  = isStopped && !isPaused,
                position   = (status.currentTime * 1_000.0).toLong().milliseconds,
                duration   = status.media?.duration?.let { d -> (d * 1_000.0).toLong().milliseconds } ?: it.duration,
            )
        }

        // Overlay receiver-reported metadata only when there is no current track or the
        // title differs from ours.
        extractTrackFromMediaStatus(status)?.let { receiverTrack ->
            _state.update { cur ->
                val keep = cur.current
                when {
                    keep == null -> cur.copy(current = receiverTrack)
                    // A case-insensitive title match keeps the local track, so its queue-side
                    // fields are not replaced by the receiver's thinner metadata.
                    keep.title.equals(receiverTrack.title, ignoreCase = true) -> cur
                    else -> cur.copy(current = receiverTrack)
                }
            }
        }

        val withinUserStopCooldown = now - lastUserStopMs < USER_STOP_SUPPRESS_MS

        // Auto-advance only on the natural-finish signal, once per media session.
        val isTrackEnd = playerState == MediaStatus.PlayerState.IDLE &&
            idleReason == MediaStatus.IdleReason.FINISHED
        // The poller and the push listener can both deliver the same FINISHED status; keying on
        // mediaSessionId makes each receiver session advance the queue at most once. The initial
        // -1 lets the first finished session through.
        if (isTrackEnd && lastAdvancedMediaSessionId.getAndSet(status.mediaSessionId) != status.mediaSessionId) {
            // advanceOnFinish reads shared queue state, so it runs on queueCtx.
            scope.launch(queueCtx) {
                advanceOnFinish()
            }
        }
    }

    private val lastAdvancedMediaSessionId = AtomicLong(-1L)

    private suspend fun advanceOnFinish() {
        val next = nextQueueIndex()
        when {
            next != null -> {
                // The index is updated before loadCurrent() reads it. Only RepeatMode.ALL wraps to
                // the start; every other mode stops at the end of the queue.
                queueIndex = next
                loadCurrent(autoplay = true)
            }
            _state.value.repeatMode == RepeatMode.ALL && queue.isNotEmpty() -> {
                queueIndex = 0
                loadCurrent(autoplay = true)
            }
            else -> _state.update { it.copy(isPlaying = false, isStopped = true) }
        }
    }

    private fun nextQueueIndex(): Int? {
        if (queue.isEmpty()) return null

        val next = queueIndex + 1
        // With queueIndex -1 and a non-empty queue, this yields 0.
        return next.takeIf { it in queue.indices }
    }

    /**
     * Periodically fetch MEDIA_STATUS from the receiver, every second while playing and
     * every ten seconds otherwise. Any single-shot RPC failure is swallowed.
     */
    private fun startStatusPoller() {
        positionPollerJob?.cancel()
        positionPollerJob = scope.launch {
            while (true) {
                val s = cast.session.value
                // Errors for a receiver with no app running are expected and not logged.
                if (s != null && s.deviceId == targetDeviceId) {
                    runCatching { s.backing.mediaStatus }
                        .onSuccess { status -> status?.let { onMediaStatus(it) } }
                        .onFailure { e ->
                            val msg = e.message ?: ""
                            // These messages are expected while the receiver has no app loaded, so
                            // they are not logged.
                            if (!msg.contains("No application is running") &&
                                !msg.contains("invalid state")) {
                                System.err.println("[MidebexCast/Renderer] mediaStatus poll error: ${e.message}")
                            }
                        }
                }
                // This gives 1 s polls while playing and 10 s polls otherwise. The loop ends only
                // when the scope is cancelled.
                val interval = if (_state.value.isPlaying) POSITION_POLL_INTERVAL_MS else STATUS_POLL_INTERVAL_MS
                delay(interval)
            }
        }
    }

    override suspend fun load(tracks: List<DidlItem.Track>, startIndex: Int, autoplay: Boolean) {
        withContext(queueCtx) {
            queue.clear()
            queue.addAll(tracks)
            preShuffleSnapshot = null
            if (queue.isEmpty()) {
                queueIndex = -1
                publishQueue()
                return@withContext
            }
            // The empty check above is required, because coerceIn(0, -1) on an empty queue would
            // throw.
            queueIndex = startIndex.coerceIn(0, queue.lastIndex)
            loadCurrent(autoplay)
        }
    }

    override suspend fun enqueue(tracks: List<DidlItem.Track>) {
        withContext(queueCtx) {
            queue.addAll(tracks)
            publishQueue()
        }
    }

    override suspend fun playNext(tracks: List<DidlItem.Track>) {
        withContext(queueCtx) {
            // With queueIndex -1, the tracks go to the front. coerceIn keeps the insert position
            // within 0..size.
            val at = (queueIndex + 1).coerceIn(0, queue.size)
            queue.addAll(at, tracks)
            publishQueue()
        }
    }

    override suspend fun skipToQueueItem(index: Int) {
        withContext(queueCtx) {
            if (index !in queue.indices) return@withContext
            queueIndex = index
            loadCurrent(autoplay = true)
        }
    }

    override suspend fun removeFromQueue(index: Int) {
        withContext(queueCtx) {
            if (index !in queue.indices) return@withContext
            queue.removeAt(index)
            when {
                index < queueIndex -> {
                    queueIndex -= 1
                    publishQueue()
                }
                // Removing the current track slides the next one into its index. If the last track
                // was removed, the index steps back to the new last track. Playback continues only
                // if it was already playing.
                index == queueIndex -> {
                    if (queue.isEmpty()) {
                        queueIndex = -1
                        publishQueue()
                    } else {
                        queueIndex = queueIndex.coerceAtMost(queue.lastIndex)
                        loadCurrent(autoplay = _state.value.isPlaying)
                    }
                }
                else -> publishQueue()
            }
        }
    }

    override suspend fun moveInQueue(from: Int, to: Int) {
        withContext(queueCtx) {
            if (from !in queue.indices || to !in queue.indices || from == to) return@withContext
            val track = queue.removeAt(from)
            queue.add(to, track)
            // Keep queueIndex pointing at the same track.
            queueIndex = when {
                queueIndex == from -> to
                from < queueIndex && to >= queueIndex -> queueIndex - 1
                from > queueIndex && to <= queueIndex -> queueIndex + 1
                else -> queueIndex
            }
            publishQueue()
        }
    }

    override suspend fun clearQueue() {
        withContext(queueCtx) {
            queue.clear()
            queueIndex = -1
            // The receiver is stopped along with the local queue, and hasMediaOnReceiver is reset
            // so the next play() sends a fresh LOAD.
            cast.stop()
            hasMediaOnReceiver = false
            _state.update {
                it.copy(
                    current = null,
                    queue = emptyList(),
                    queueIndex = -1,
                    isPlaying = false,
                    isStopped = true,
                    position = Duration.ZERO,
                )
            }
        }
    }

    override suspend fun play() {
        withContext(queueCtx) {
            // The timestamp is set before any LOAD or PLAY is sent, so IDLE or PAUSED reports from
            // the load transition don't mark the renderer stopped.
            lastPlayLikeCommandMs = System.currentTimeMillis()
            when {
                // No valid position in a non-empty queue: start from the top.
                queueIndex !in queue.indices && queue.isNotEmpty() -> {
                    queueIndex = 0
                    loadCurrent(autoplay = true)
                }

                // Valid position but nothing loaded on the receiver yet.
                queueIndex in queue.indices && !hasMediaOnReceiver -> {
                    loadCurrent(autoplay = true)
                }

                // Normal resume: track already loaded, just resume playback.
                else -> cast.play()
            }
        }
    }

    override suspend fun pause() {
        // This runs outside queueCtx, and the timestamp precedes the command so that the
        // receiver's lagging PLAYING reports are suppressed.
        lastPauseLikeCommandMs = System.currentTimeMillis()
        cast.pause()
        _state.update { it.copy(isPlaying = false) }
    }

    override suspend fun stop() {
        // Stop sets both timestamps: PLAYING reports in the next 1.5 s are suppressed, and
        // lastUserStopMs records the user stop.
        lastPauseLikeCommandMs = System.currentTimeMillis()
        lastUserStopMs = System.currentTimeMillis()
        // Explicit user stop: soft stop (pause, back to 0); the session stays. The queue survives,
        // so the next play() loads the current track again.
        cast.stop()
        hasMediaOnReceiver = false
        _state.update { it.copy(isPlaying = false, isStopped = true, position = Duration.ZERO) }
    }

    override suspend fun seekTo(position: Duration) {
        // Cast seeks take seconds; for example, 90500 ms becomes 90.5.
        cast.seek(position.inWholeMilliseconds / 1_000.0)
    }

    override suspend fun next() {
        withContext(queueCtx) {
            val next = nextQueueIndex() ?: return@withContext
            queueIndex = next
            loadCurrent(autoplay = true)
        }
    }

    override suspend fun previous() {
        withContext(queueCtx) {
            if (queue.isEmpty()) return@withContext
            // At index 0, this reloads the first track from the start.
            queueIndex = (queueIndex - 1).coerceAtLeast(0)
            loadCurrent(autoplay = true)
        }
    }

    override suspend fun setVolume(volumePercent: Int) {
        // Latch so syncVolumeFromDevice() doesn't bounce the slider back to the
        // receiver's level. User's explicit choice wins.
        volumeUserOverride = true
        // The scale is 0..100 to 0.0..1.0; for example, 75 becomes 0.75f, and 150 is clamped to
        // 1.0f.
        cast.setVolume(volumePercent.coerceIn(0, 100) / 100f)
        _state.update { it.copy(volumePercent = volumePercent.coerceIn(0, 100)) }
    }

    override suspend fun setRepeatMode(mode: RepeatMode) {
        // Cast has no native repeat toggle. advanceOnFinish() reads this field to
        // decide whether to wrap to 0 when the queue ends.
        _state.update { it.copy(repeatMode = mode) }
    }

    override suspend fun setShuffle(enabled: Boolean) {
        withContext(queueCtx) {
            if (enabled) {
                // This does nothing while a snapshot exists, so turning shuffle on twice never
                // overwrites the original order with a shuffled one.
                if (preShuffleSnapshot == null && queue.isNotEmpty()) {
                    preShuffleSnapshot = queue.toList()
                    // The current track moves to the front; the rest is shuffled behind it.
                    val current = queue.getOrNull(queueIndex)
                    // With queueIndex -1 nothing is excluded, so the whole queue is shuffled and
                    // no track is pinned to the front.
                    val rest = queue.filterIndexed { i, _ -> i != queueIndex }.shuffled()
                    queue.clear()
                    if (current != null) queue.add(current)
                    queue.addAll(rest)
                    queueIndex = if (current != null) 0 else -1
                }
            } else {
                preShuffleSnapshot?.let { snapshot ->
                    val current = queue.getOrNull(queueIndex)
                    // Tracks still queued keep their pre-shuffle order, and tracks added while
                    // shuffled go at the end. For example, snapshot [A,B,C,D] with shuffled queue
                    // [C,A,D,E] (B removed, E added) restores to [A,C,D,E].
                    val restored = snapshot.filter { it in queue } + queue.filter { it !in snapshot }
                    queue.clear()
                    queue.addAll(restored)
                    // indexOf returns the first equal track, so queueIndex lands on the first copy
                    // when a track appears twice.
                    queueIndex = current?.let { queue.indexOf(it) } ?: -1
                    preShuffleSnapshot = null
                }
            }
            // The shuffle flag is published even when the queue was empty and nothing was
            // reordered.
            _state.update { it.copy(shuffleEnabled = enabled) }
            publishQueue()
        }
    }

    internal var queueIndex: Int = -1

    internal fun loadCurrent(autoplay: Boolean) {
        // An out-of-range queueIndex makes this a no-op, and hasMediaOnReceiver stays as it was.
        val track = queue.getOrNull(queueIndex) ?: return
        cast.load(track)
        hasMediaOnReceiver = true
        // Without autoplay, pause shortly after the LOAD so the receiver doesn't keep playing.
        if (!autoplay) {
            // This runs on scope rather than queueCtx, so the 250 ms wait doesn't hold up other
            // queue operations. detach() cancels it.
            scope.launch { delay(BRIEF_DELAY_BEFORE_PAUSE_MS); cast.pause() }
        }
        _state.update {
            it.copy(
                current = track,
                queue = queue.toList(),
                queueIndex = queueIndex,
                position = Duration.ZERO,
            )
        }

    }

    internal fun publishQueue() {
        _state.update {
            // current is derived from queueIndex, so -1 publishes no current track.
            it.copy(
                queue = queue.toList(),
                queueIndex = queueIndex,
                current = queue.getOrNull(queueIndex),
            )
        }
    }

    /**
     * Extract track metadata from a MEDIA_STATUS message.
     *
     * Uses the receiver's reported metadata rather than the local queue state.
     * Returns null, after logging why, if the status has no usable metadata map
     * or no title.
     */
    private fun extractTrackFromMediaStatus(status: MediaStatus): DidlItem.Track? {
        val media = status.media ?: return null
        @Suppress("UNCHECKED_CAST")
        val meta = media.metadata as? Map<String, Any?> ?: run {
            System.err.println(
                "[MidebexCast/Renderer] MEDIA_STATUS media block has no usable metadata map " +
                "(url=${media.url} contentType=${media.contentType})"
            )
            return null
        }
        if (meta.isEmpty()) {
            System.err.println(
                "[MidebexCast/Renderer] MEDIA_STATUS metadata map is empty (url=${media.url}). " +
                "Receiver sent media block but no fields."
            )
            return null
        }
        // A blank title counts as missing, and the whole status is then ignored for metadata.
        val title = (meta["title"] as? String)?.takeIf { it.isNotBlank() } ?: run {
            System.err.println(
                "[MidebexCast/Renderer] MEDIA_STATUS metadata has no title; keys present: " +
                meta.keys.joinToString()
            )
            return null
        }
        // The artist may be under "artist", "subtitle" or "albumArtist"; try all.
        val artist = (meta["artist"] as? String)?.takeIf { it.isNotBlank() }
            ?: (meta["subtitle"] as? String)?.takeIf { it.isNotBlank() }
            ?: (meta["albumArtist"] as? String)?.takeIf { it.isNotBlank() }
        val album = (meta["albumName"] as? String)?.takeIf { it.isNotBlank() }
            ?: (meta["albumTitle"] as? String)?.takeIf { it.isNotBlank() }
        val images = meta["images"] as? List<*>
        val art = (images?.firstOrNull() as? Map<*, *>)?.get("url") as? String
        val contentId = media.url ?: ""
        // Duration is in seconds; for example, 215.3 becomes 215300 ms. It falls back to zero when
        // absent.
        val dur = media.duration?.let { (it * 1_000.0).toLong().milliseconds } ?: Duration.ZERO
        System.err.println(
            "[MidebexCast/Renderer] extracted track from MEDIA_STATUS: " +
            "title=$title artist=$artist album=$album art=${art != null}"
        )
        return DidlItem.Track(
            id          = contentId,
            parentId    = "",
            title       = title,
            artist      = artist,
            albumArtist = artist,
            album       = album,
            date        = (meta["releaseDate"] as? String) ?: (meta["originalAirDate"] as? String),
            trackNumber = (meta["trackNumber"] as? Number)?.toInt(),
            discNumber  = (meta["discNumber"] as? Number)?.toInt(),
            duration    = dur,
            albumArtUri = art,
            resourceUrl = contentId,
            mimeType    = media.contentType,
        )
    }

    companion object {
        private const val POSITION_POLL_INTERVAL_MS = 1000L
        private const val STATUS_POLL_INTERVAL_MS = 10000L
        private const val BRIEF_DELAY_BEFORE_PAUSE_MS = 250L
        private const val TRANSPORT_SUPPRESS_MS = 1500L
        private const val USER_STOP_SUPPRESS_MS = 2000L
        private const val INITIAL_VOLUME_SYNC_DELAY_MS = 250L
        private const val VOLUME_SYNC_MAX_DELAY_MS = 2000L
        private const val VOLUME_SYNC_MAX_ATTEMPTS = 8
        private const val METADATA_BOOTSTRAP_INTERVAL_MS = 400L
        private const val METADATA_BOOTSTRAP_ATTEMPTS = 5
    }
}
