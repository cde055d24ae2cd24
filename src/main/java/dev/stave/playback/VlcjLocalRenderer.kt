/*
 * Plays a queue of tracks locally through libvlc, keeping a Kotlin track list and a libvlc media
 * list in the same order and publishing the result through a state flow. Each public queue or
 * transport call takes opLock, checks released, changes queueTracks, the media list and _state
 * together, and then may ask the list player to play an index. libvlc callbacks come back through
 * onLibvlcMediaChanged, scheduleAdvanceCheck and onPlaybackError. These compare the times of the
 * last media change and the last explicit request to decide whether libvlc's own advance is
 * accepted, corrected or stopped. A parked pendingStart stands for a track that is selected but
 * not started, and a position ticker and a volume pipeline run in scope until release cancels it.
 */
package dev.stave.playback

import dev.stave.data.ReplayGainMode
import dev.stave.data.SettingsStore
import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState
import dev.stave.domain.renderer.Renderer
import dev.stave.domain.renderer.RepeatMode
import dev.stave.ui.events.UiEvents
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.medialist.MediaList
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.State
import uk.co.caprica.vlcj.player.list.MediaListPlayer
import uk.co.caprica.vlcj.player.list.PlaybackMode

// Desktop local renderer backed by vlcj: the whole queue is mirrored into a libvlc MediaList that a
// MediaListPlayer plays. Every queue/transport operation runs under [opLock].
class VlcjLocalRenderer(private val settings: SettingsStore, private val uiEvents: UiEvents) : Renderer {

    // With no sound card (Linux without /dev/snd) libVLC's ALSA output can't start and the decoder
    // stops; PulseAudio is still tried, else the dummy output decodes and drops the samples.
    private val factory = MediaPlayerFactory(
        "--no-video", "--quiet", "--intf=dummy",
        *(if (System.getProperty("os.name") == "Linux" && !File("/dev/snd").exists()) arrayOf("--aout=pulse,adummy") else emptyArray()),
    )
    private val listPlayer: MediaListPlayer = factory.mediaPlayers().newMediaListPlayer()
    /**
     * The separate media player is handed to the list player as the one it plays through, so
     * status queries, time, pause and seek on mediaPlayer act on whatever item the list is
     * playing.
     */
    internal val mediaPlayer: MediaPlayer = factory.mediaPlayers().newMediaPlayer()
        .also { listPlayer.mediaPlayer().setMediaPlayer(it) }

    /** libvlc media list mirroring [queueTracks]; attached to [listPlayer]. */
    private var currentMediaList: MediaList? = null

    /**
     * SupervisorJob keeps one failing child, such as a correction launched from an event, from
     * cancelling the ticker and the volume pipeline.
     */
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Written from locked operations, the ticker and event handlers; every write goes through
     * update with copy, so concurrent writers only replace the fields they name.
     */
    internal val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    /** Serializes every queue and transport operation. */
    internal val opLock = Mutex()
    /** Set once by [release]; every operation re-checks it under [opLock] and bails. */
    @Volatile internal var released = false

    private data class PendingStart(val index: Int, val positionMs: Long)

    /** Mirror of the media-list player's queue, indexed 1:1 with the libvlc [currentMediaList]. */
    @Volatile private var queueTracks: List<DidlItem.Track> = emptyList()
    /** The pre-shuffle arrangement, kept so [setShuffle](false) can restore it. Null while shuffle is off. */
    private var preShuffleSnapshot: List<DidlItem.Track>? = null

    private var tickerJob: Job? = null

    internal var loggedMediaChanged = false

    /** A track that is parked (not started in libvlc) and starts at this position on the next [play]. */
    @Volatile private var pendingStart: PendingStart? = null
    /** Position to seek to once libvlc reports playing; 0 when none is pending. */
    @Volatile internal var seekOnPlayingMs = 0L
    /**
     * Stamped by playAtLocked. onLibvlcMediaChanged treats media changes within
     * EXPLICIT_REQUEST_WINDOW_MS of this time as confirmations of the request. The delayed checks
     * compare it with their own start time to see whether the user acted since.
     */
    @Volatile private var lastRequestedIndex = -1
    @Volatile private var lastRequestAtMs = 0L

    /**
     * Guards the duplicate-event check and the bookkeeping of onLibvlcMediaChanged. lastChangeAtMs
     * is volatile because locked coroutines read it without holding this monitor.
     */
    private val changeLock = Any()
    private var lastChangeMrl: String? = null
    @Volatile private var lastChangeAtMs = 0L

    /** Playback errors in a row; reset by [load]. Playback stops once it reaches [MAX_CONSECUTIVE_ERRORS]. */
    internal val consecutiveErrors = AtomicInteger(0)
    /** The volume last pushed to libvlc. */
    @Volatile internal var appliedVolume: Int = 100

    /**
     * The listeners are attached before any playback can start, so no early media event is missed.
     * The ticker and the volume pipeline start immediately in scope.
     */
    init {
        mediaPlayer.events().addMediaPlayerEventListener(PlayerEventListener(this))
        listPlayer.events().addMediaListPlayerEventListener(MediaListEventListener(this))
        startTicker()
        startVolumeCollector()
    }

    /**
     * libvlc moved to a new item. The MRL is resolved against the current [queueTracks]; an event
     * right after one of our own requests confirms that request, otherwise it is checked against the
     * expected automatic advance and corrected, or playback is stopped when nothing should follow.
     */
    internal fun onLibvlcMediaChanged(mrl: String) {
        // The time is taken once and reused both for the duplicate window and as the "after this
        // moment" mark that the launched corrections compare against.
        val now = System.currentTimeMillis()
        val target = canonicalMrl(mrl)
        synchronized(changeLock) {
            // the same MRL reported twice in quick succession is one change
            if (target == lastChangeMrl && now - lastChangeAtMs < DUPLICATE_EVENT_WINDOW_MS) return
            lastChangeMrl = target
            lastChangeAtMs = now

            val tracks = queueTracks
            // Several indices can match when the same track occurs more than once in the queue.
            // The checks below pick among them rather than taking the first.
            var matches = tracks.indices.filter { canonicalMrl(tracks[it].resourceUrl) == target }
            if (matches.isEmpty()) {
                // fall back to comparing only the last path segment
                val tail = target.substringAfterLast('/')
                // For example, a target ending in /album/song.flac matches a queue URL on another
                // host or scheme that also ends in song.flac. This fallback can match several rows
                // with equal file names.
                matches = tracks.indices.filter { canonicalMrl(tracks[it].resourceUrl).substringAfterLast('/') == tail }
            }
            if (matches.isEmpty()) {
                System.err.println("[Midebex] no queue match for MRL=$mrl (target=$target)")
                return
            }

            val s = _state.value
            val cur = s.queueIndex
            // For example, playAtLocked(3) at t=10000 followed by this event at t=10800 is inside
            // the window. State moves only if row 3 matches and is not already current; otherwise
            // the event is ignored.
            if (now - lastRequestAtMs < EXPLICIT_REQUEST_WINDOW_MS) {
                val req = lastRequestedIndex
                if (req in matches && req != cur) moveStateTo(req, 0L)
                return
            }

            // For example, with cur=2 in a five-track queue and repeat OFF, the expected row is 3.
            // With repeat ONE it is 2, and at the last row with repeat OFF it is null.
            val expected = autoNextIndex(cur, s.repeatMode)
            when {
                expected != null && expected in matches -> moveStateTo(expected, 0L)
                expected != null -> {
                    System.err.println("[Midebex] libvlc advanced to the wrong row; correcting to $expected")
                    moveStateTo(expected, 0L)
                    // The replay is launched because suspending is not allowed inside the
                    // synchronized block. Under the lock it runs only if state still points at
                    // expected and no request came after now, so a user action made in between
                    // wins.
                    scope.launch {
                        locked {
                            if (_state.value.queueIndex == expected && lastRequestAtMs < now) playAtLocked(expected)
                        }
                    }
                }
                else -> scope.launch {
                    locked {
                        if (lastRequestAtMs < now && _state.value.queueIndex == cur) {
                            runCatching { listPlayer.controls().stop() }
                            _state.update { it.copy(isPlaying = false, isBuffering = false, isStopped = true) }
                        }
                    }
                }
            }
        }
    }

    /** After a track finishes, advances to the next one if libvlc itself hasn't moved on in time. */
    internal fun scheduleAdvanceCheck(finishedIndex: Int) {
        // The check runs only if the finished row is still current, nothing is parked, and neither
        // a media change nor a request came after finishedAt. For example, with a finish at t=5000
        // and a media change at t=5100, 5100 is not < 5000, so nothing is done.
        val finishedAt = System.currentTimeMillis()
        scope.launch {
            delay(ADVANCE_CHECK_DELAY_MS)
            locked {
                val s = _state.value
                if (s.queueIndex == finishedIndex && pendingStart == null &&
                    lastChangeAtMs < finishedAt && lastRequestAtMs < finishedAt
                ) {
                    autoNextIndex(finishedIndex, s.repeatMode)?.let { next -> playAtLocked(next) }
                }
            }
        }
    }

    /**
     * Chooses the row libvlc should move to on its own. It returns null for an empty queue or no
     * current row. For example, with last=4 and cur=4, ALL gives 0 and OFF gives null.
     */
    internal fun autoNextIndex(cur: Int, mode: RepeatMode): Int? {
        val last = queueTracks.lastIndex
        if (last < 0 || cur < 0) return null
        return when {
            mode == RepeatMode.ONE -> cur
            cur + 1 <= last -> cur + 1
            mode == RepeatMode.ALL -> 0
            else -> null
        }
    }

    /**
     * Unlike autoNextIndex, repeat ONE does not hold the current row, and a missing current row
     * (-1) starts at 0.
     */
    private fun manualNextIndex(cur: Int, mode: RepeatMode): Int? {
        val last = queueTracks.lastIndex
        if (last < 0) return null
        return when {
            cur < 0 -> 0
            cur + 1 <= last -> cur + 1
            mode == RepeatMode.ALL -> 0
            else -> null
        }
    }

    /**
     * Out-of-range indices give a null current track and zero duration. Playing and stopped flags
     * are left as they are.
     */
    private fun moveStateTo(index: Int, positionMs: Long) {
        val t = queueTracks.getOrNull(index)
        _state.update {
            it.copy(
                current = t, queueIndex = index,
                position = positionMs.milliseconds, duration = t?.duration ?: Duration.ZERO,
            )
        }
    }

    /**
     * Inline, so callers' blocks can use return@locked. Once release has run, every block is
     * skipped.
     */
    private suspend inline fun locked(block: () -> Unit) {
        opLock.withLock {
            if (!released) block()
        }
    }

    /**
     * The grace delay gives libvlc or the user time to move on before the error is acted upon.
     * With MAX_CONSECUTIVE_ERRORS = 5, the fifth error in a row resets the counter and stops
     * playback. Earlier errors skip forward only if nothing else moved since errorAtMs.
     */
    internal suspend fun onPlaybackError(failedIndex: Int, title: String?, errorAtMs: Long) {
        delay(ERROR_SKIP_GRACE_MS)
        locked {
            val name = title?.let { "\u2018$it\u2019" } ?: "a track"
            val n = consecutiveErrors.incrementAndGet()
            if (n >= MAX_CONSECUTIVE_ERRORS) {
                consecutiveErrors.set(0)
                stopLocked()
                uiEvents.post("Playback stopped \u2014 5 tracks in a row couldn't be played.")
            } else {
                val s = _state.value
                val movedOn = s.queueIndex != failedIndex || pendingStart != null ||
                    lastChangeAtMs > errorAtMs || lastRequestAtMs > errorAtMs
                val next = if (failedIndex in queueTracks.indices) manualNextIndex(failedIndex, s.repeatMode) else null
                if (!movedOn && next != null) {
                    uiEvents.post("Couldn't play $name \u2014 skipped.")
                    playAtLocked(next)
                } else {
                    // With no next row, as with the last of five tracks and repeat OFF, the run of
                    // errors ends here, so the counter is reset.
                    if (next == null) consecutiveErrors.set(0)
                    uiEvents.post("Couldn't play $name.")
                }
            }
        }
    }

    /**
     * While idle the loop only wakes once a second. While playing it samples libvlc's time every
     * 50 ms and ignores negative values, which mean libvlc reports no time.
     */
    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = scope.launch {
            while (true) {
                if (!_state.value.isPlaying) {
                    delay(1000L)
                    continue
                }
                // a pending seek-on-playing owns the position until it is applied
                if (seekOnPlayingMs <= 0L) {
                    val ms = runCatching { mediaPlayer.status().time() }.getOrDefault(-1L)
                    if (ms >= 0L) _state.update { it.copy(position = ms.milliseconds) }
                }
                delay(50L)
            }
        }
    }

    /**
     * Recomputes the effective volume when the current track's id, the volume percent, the
     * ReplayGain mode or the pre-amp changes. Comparing tracks by id keeps position ticks from
     * retriggering it. With no track the plain volume is used, and only changed results reach
     * VolumeCollector.
     */
    private fun startVolumeCollector() {
        scope.launch {
            combine(
                CurrentTrackFlow(_state).distinctUntilChanged { a, b -> a?.id == b?.id },
                VolumeFlow(_state).distinctUntilChanged(),
                settings.replayGainMode,
                settings.replayGainPreAmpDb,
            ) { track, volume, mode, preAmpDb ->
                track?.let { volumeForTrack(it, volume, mode, preAmpDb) } ?: volume
            }
                .distinctUntilChanged()
                .collect(VolumeCollector(this@VlcjLocalRenderer, scope))
        }
    }

    /** Linear volume factor (at most 1.0) for the track's ReplayGain tag plus the pre-amp. */
    internal fun replayGainFactor(track: DidlItem.Track?, mode: ReplayGainMode, preAmpDb: Float): Double {
        // Tag keys match case-insensitively. For example, a track gain of "-6.5 dB" with 0 dB
        // pre-amp gives 10^(-6.5/20) ≈ 0.473. A gain of +2 with a pre-amp of +10 gives about 3.98,
        // which is clamped to 1.0. A missing tag counts as 0 dB.
        if (mode == ReplayGainMode.OFF || track == null) return 1.0
        val key = when (mode) {
            ReplayGainMode.TRACK -> "REPLAYGAIN_TRACK_GAIN"
            ReplayGainMode.ALBUM -> "REPLAYGAIN_ALBUM_GAIN"
            // Unreachable after the first check, but needed for an exhaustive when over the enum.
            ReplayGainMode.OFF -> return 1.0
        }
        // album gain falls back to the track gain when the album tag is missing
        val rgGainRaw = track.extras.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
            ?: track.extras.entries.firstOrNull { it.key.equals("REPLAYGAIN_TRACK_GAIN", ignoreCase = true) }?.value
        val rgGainDb = rgGainRaw?.let { parseRgGain(it) } ?: 0f
        val totalDb = rgGainDb + preAmpDb
        val linear = 10.0.pow(totalDb / 20.0)
        // A non-finite result, such as one from a NaN pre-amp, falls back to unity gain instead of
        // being clamped.
        return if (linear.isFinite()) linear.coerceIn(0.0, 1.0) else 1.0
    }

    /**
     * Takes the first signed decimal number anywhere in the value. For example, "-6.50 dB" gives
     * -6.5 and "gain +3" gives 3. A value with no number gives 0.
     */
    private fun parseRgGain(raw: String): Float =
        Regex("[+-]?\\d+(?:\\.\\d+)?").find(raw.trim())?.value?.toFloatOrNull() ?: 0f

    /**
     * The temporary reference is released in finally whether or not setMediaList throws.
     * currentMediaList keeps the list itself.
     */
    private fun attachMediaList(list: MediaList) {
        val ref = list.newMediaListRef()
        try {
            listPlayer.list().setMediaList(ref)
        } finally {
            ref.release()
        }
    }

    /**
     * Tracks are added in queue order, so libvlc indices equal queueTracks indices. The previous
     * list is released before it is replaced.
     */
    private fun rebuildMediaList(tracks: List<DidlItem.Track>) {
        currentMediaList?.release()
        val list = factory.media().newMediaList()
        tracks.forEach { list.media().add(it.resourceUrl) }
        currentMediaList = list
        attachMediaList(list)
    }

    /**
     * Indices out of range are ignored. Any parked start is dropped, and startMs becomes the
     * pending seek, where 0 means none. State moves to the target before libvlc is asked, so the
     * UI shows the new row at once.
     */
    private fun playAtLocked(index: Int, startMs: Long = 0L) {
        if (index !in queueTracks.indices) return
        pendingStart = null
        seekOnPlayingMs = startMs.coerceAtLeast(0L)
        moveStateTo(index, startMs.coerceAtLeast(0L))
        _state.update { it.copy(isStopped = false, error = null) }
        lastRequestedIndex = index
        lastRequestAtMs = System.currentTimeMillis()
        listPlayer.controls().play(index)
        // Stamped again after play returns, so the explicit-request window counts from the end of
        // the call as well as covering events raised during it.
        lastRequestAtMs = System.currentTimeMillis()
    }

    /** Stops libvlc but remembers [index] and [positionMs] so the next [play] resumes there. */
    private fun parkLocked(index: Int, positionMs: Long) {
        // An index out of range parks nothing. Negative positions are clamped to 0 for both the
        // parked start and the published position.
        runCatching { listPlayer.controls().stop() }
        seekOnPlayingMs = 0L
        pendingStart = if (index in queueTracks.indices) PendingStart(index, positionMs.coerceAtLeast(0L)) else null
        _state.update {
            it.copy(isPlaying = false, isBuffering = false, position = positionMs.coerceAtLeast(0L).milliseconds)
        }
    }

    private fun stopLocked() {
        // Parking the current row at 0 means the next play restarts that track from the beginning.
        parkLocked(_state.value.queueIndex, 0L)
        _state.update { it.copy(isStopped = true, position = Duration.ZERO) }
    }

    /**
     * Paused, stopped, ended and error states count as inactive, and so does a failing status
     * query.
     */
    private fun libvlcIsActive(): Boolean =
        when (runCatching { mediaPlayer.status().state() }.getOrNull()) {
            State.OPENING, State.BUFFERING, State.PLAYING -> true
            else -> false
        }

    /**
     * When not autoplaying, or loading an empty queue, libvlc is stopped first so the old item
     * does not keep playing. With shuffle on, the loaded order becomes the snapshot that turning
     * shuffle off restores.
     */
    override suspend fun load(tracks: List<DidlItem.Track>, startIndex: Int, autoplay: Boolean) {
        locked {
            consecutiveErrors.set(0)
            if (!autoplay || tracks.isEmpty()) runCatching { listPlayer.controls().stop() }
            queueTracks = tracks
            preShuffleSnapshot = if (_state.value.shuffleEnabled) tracks else null
            rebuildMediaList(tracks)
            pendingStart = null
            seekOnPlayingMs = 0L
            // For example, startIndex 9 with three tracks gives 2, and -1 gives 0. An empty list
            // gives 0 here, but queueIndex is published as -1.
            val clamped = startIndex.coerceIn(0, tracks.lastIndex.coerceAtLeast(0))
            _state.update {
                it.copy(
                    current = tracks.getOrNull(clamped),
                    queue = tracks,
                    queueIndex = if (tracks.isNotEmpty()) clamped else -1,
                    isPlaying = false,
                    isBuffering = false,
                    isStopped = tracks.isEmpty(),
                    position = Duration.ZERO,
                    duration = tracks.getOrNull(clamped)?.duration ?: Duration.ZERO,
                    error = null,
                )
            }
            if (tracks.isNotEmpty()) {
                if (autoplay) playAtLocked(clamped) else pendingStart = PendingStart(clamped, 0L)
            }
        }
    }

    /**
     * Into an empty queue the tracks are parked at row 0 and marked stopped, not started.
     * Otherwise they are appended to both lists in order. While shuffle is on they are not in the
     * snapshot, so restorePreShuffleOrder places them at the end.
     */
    override suspend fun enqueue(tracks: List<DidlItem.Track>) {
        locked {
            if (tracks.isNotEmpty()) {
                if (queueTracks.isEmpty()) {
                    runCatching { listPlayer.controls().stop() }
                    queueTracks = tracks
                    rebuildMediaList(tracks)
                    pendingStart = PendingStart(0, 0L)
                    _state.update {
                        it.copy(
                            current = queueTracks.firstOrNull(),
                            queue = queueTracks,
                            queueIndex = 0,
                            isStopped = true,
                            position = Duration.ZERO,
                            duration = queueTracks.firstOrNull()?.duration ?: Duration.ZERO,
                        )
                    }
                } else {
                    val newQueue = queueTracks + tracks
                    queueTracks = newQueue
                    currentMediaList?.let { list -> tracks.forEach { t -> list.media().add(t.resourceUrl) } }
                    _state.update { it.copy(queue = newQueue) }
                }
            }
        }
    }

    /**
     * Into an empty queue the tracks start playing at once. Otherwise they go right after the
     * current row, so the current and parked indices stay valid. For example, with cur=2 they
     * start at 3; with no current row they start at 1.
     */
    override suspend fun playNext(tracks: List<DidlItem.Track>) {
        locked {
            if (tracks.isNotEmpty()) {
                if (queueTracks.isEmpty()) {
                    queueTracks = tracks
                    rebuildMediaList(tracks)
                    _state.update { it.copy(queue = tracks) }
                    playAtLocked(0)
                } else {
                    val current = _state.value.queueIndex.coerceAtLeast(0)
                    val insertAt = (current + 1).coerceAtMost(queueTracks.size)
                    val newQueue = queueTracks.toMutableList().apply { addAll(insertAt, tracks) }
                    queueTracks = newQueue
                    currentMediaList?.let { list ->
                        tracks.forEachIndexed { i, t -> list.media().insert(insertAt + i, t.resourceUrl) }
                    }
                    _state.update { it.copy(queue = newQueue) }
                }
            }
        }
    }

    override suspend fun skipToQueueItem(index: Int) {
        locked {
            if (index in queueTracks.indices) playAtLocked(index)
        }
    }

    /**
     * The removal counts as active only for the current row, with nothing parked and libvlc
     * opening, buffering or playing. An active current row is replaced by the track that slides
     * into its slot. For example, removing row 4 of five plays row 3. An inactive one is parked
     * there.
     */
    override suspend fun removeFromQueue(index: Int) {
        locked {
            if (index in queueTracks.indices) {
                val cur = _state.value.queueIndex
                val wasCurrent = index == cur
                val wasActive = wasCurrent && pendingStart == null && libvlcIsActive()
                val newQueue = queueTracks.toMutableList().apply { removeAt(index) }
                queueTracks = newQueue
                runCatching { currentMediaList?.media()?.remove(index) }
                if (newQueue.isEmpty()) {
                    runCatching { listPlayer.controls().stop() }
                    pendingStart = null
                    _state.update {
                        it.copy(
                            current = null, queue = emptyList(), queueIndex = -1,
                            isPlaying = false, isBuffering = false, isStopped = true, position = Duration.ZERO,
                        )
                    }
                } else if (wasCurrent) {
                    val newIndex = index.coerceAtMost(newQueue.lastIndex)
                    _state.update { it.copy(queue = newQueue) }
                    if (wasActive) {
                        playAtLocked(newIndex)
                    } else {
                        val wasStopped = _state.value.isStopped
                        parkLocked(newIndex, 0L)
                        // Parking does not change the current track, so state is moved to the new
                        // row explicitly, and the earlier stopped flag is kept.
                        moveStateTo(newIndex, 0L)
                        _state.update { it.copy(isStopped = wasStopped) }
                    }
                } else {
                    // For example, with cur=3, removing row 1 makes the current row 2. A parked
                    // start below the removed row shifts the same way.
                    val newCurrentIndex = if (cur >= 0 && index < cur) cur - 1 else cur
                    pendingStart?.let { p ->
                        if (index < p.index) pendingStart = p.copy(index = p.index - 1)
                    }
                    _state.update { it.copy(queue = newQueue, queueIndex = newCurrentIndex) }
                }
            }
        }
    }

    /**
     * For example, with cur=2, moving row 0 to 4 makes the current row 1, and moving row 4 to 1
     * makes it 3. Moving the current row itself carries it to the new position. In the media list
     * the item is removed and then the moved track is inserted again at to.
     */
    override suspend fun moveInQueue(from: Int, to: Int) {
        locked {
            if (from in queueTracks.indices && to in queueTracks.indices && from != to) {
                val cur = _state.value.queueIndex
                val moved = queueTracks.toMutableList().apply {
                    val item = removeAt(from)
                    add(to, item)
                }
                queueTracks = moved
                val newCurrentIndex = when {
                    cur < 0 -> cur
                    from == cur -> to
                    from < cur && to >= cur -> cur - 1
                    from > cur && to <= cur -> cur + 1
                    else -> cur
                }
                val list = currentMediaList
                if (list != null) {
                    runCatching {
                        list.media().remove(from)
                        list.media().insert(to, moved[to].resourceUrl)
                    }
                } else {
                    rebuildMediaList(moved)
                }
                // A parked start is set to the new current row whichever row was moved.
                pendingStart?.let { p -> pendingStart = p.copy(index = newCurrentIndex) }
                _state.update { it.copy(queue = moved, queueIndex = newCurrentIndex) }
            }
        }
    }

    override suspend fun clearQueue() {
        locked {
            runCatching { listPlayer.controls().stop() }
            runCatching { currentMediaList?.media()?.clear() }
            queueTracks = emptyList()
            // With shuffle on, the snapshot becomes empty rather than null, so turning shuffle off
            // later restores the tracks added afterwards in their current order.
            preShuffleSnapshot = if (_state.value.shuffleEnabled) emptyList() else null
            pendingStart = null
            seekOnPlayingMs = 0L
            _state.update {
                it.copy(
                    current = null, queue = emptyList(), queueIndex = -1,
                    isPlaying = false, isBuffering = false, isStopped = true,
                    position = Duration.ZERO, duration = Duration.ZERO,
                )
            }
        }
    }

    /**
     * The checks run in this order. A parked start resumes at its row and position. No valid
     * current row starts row 0. A libvlc that is active or paused is unpaused. Otherwise, after
     * stop, end or error, the current row replays from 0.
     */
    override suspend fun play() {
        locked {
            if (queueTracks.isNotEmpty()) {
                val p = pendingStart
                val idx = _state.value.queueIndex
                if (p != null) {
                    playAtLocked(p.index, p.positionMs)
                } else if (idx !in queueTracks.indices) {
                    playAtLocked(0)
                } else {
                    when (runCatching { mediaPlayer.status().state() }.getOrNull()) {
                        State.OPENING, State.BUFFERING, State.PLAYING, State.PAUSED -> {
                            mediaPlayer.controls().setPause(false)
                            _state.update { it.copy(isStopped = false) }
                        }
                        else -> playAtLocked(idx)
                    }
                }
            }
        }
    }

    override suspend fun pause() {
        locked {
            // Pausing does nothing while a track is parked or libvlc is inactive. A failing
            // canPause query counts as not pausable and takes the parking path. A pending seek is
            // used as the parked position because libvlc's time has not reached it yet.
            if (pendingStart == null && libvlcIsActive()) {
                if (runCatching { mediaPlayer.status().canPause() }.getOrDefault(false)) {
                    mediaPlayer.controls().setPause(true)
                } else {
                    // not pausable (e.g. a stream): park at the current position instead
                    val pos = if (seekOnPlayingMs > 0L) {
                        seekOnPlayingMs
                    } else {
                        runCatching { mediaPlayer.status().time() }.getOrDefault(0L)
                    }
                    parkLocked(_state.value.queueIndex, pos)
                }
            }
        }
    }

    override suspend fun stop() {
        locked { stopLocked() }
    }

    /**
     * The seek is handled in one of four ways. A parked start only moves its position. A load that
     * is not yet playing defers the seek. Other non-playing states park the current row at ms
     * without starting it. Playing, paused or buffering seek libvlc directly. Negative times
     * become 0, and the new position is published at once unless there is no valid row.
     */
    override suspend fun seekTo(position: Duration) {
        locked {
            val ms = position.inWholeMilliseconds.coerceAtLeast(0L)
            val p = pendingStart
            val idx = _state.value.queueIndex
            val vlcState = runCatching { mediaPlayer.status().state() }.getOrNull()
            if (p != null) {
                pendingStart = p.copy(positionMs = ms)
            } else if (!_state.value.isPlaying && (vlcState == State.OPENING || vlcState == State.BUFFERING)) {
                // still loading: apply the seek once libvlc reports playing
                seekOnPlayingMs = ms
            } else if (vlcState != State.PLAYING && vlcState != State.PAUSED && vlcState != State.BUFFERING) {
                if (idx !in queueTracks.indices) return@locked
                pendingStart = PendingStart(idx, ms)
            } else {
                mediaPlayer.controls().setTime(ms)
            }
            _state.update { it.copy(position = ms.milliseconds) }
        }
    }

    /**
     * Starts at row 0 when there is no current row. At the end of the queue with repeat OFF it
     * does nothing.
     */
    override suspend fun next() {
        locked {
            val s = _state.value
            manualNextIndex(s.queueIndex, s.repeatMode)?.let { n -> playAtLocked(n) }
        }
    }

    override suspend fun previous() {
        locked {
            val s = _state.value
            val cur = s.queueIndex
            if (queueTracks.isNotEmpty()) {
                // For example, at row 0 repeat ALL wraps to the last row, while OFF restarts the
                // current track instead.
                val prev = when {
                    cur - 1 >= 0 -> cur - 1
                    s.repeatMode == RepeatMode.ALL -> queueTracks.lastIndex
                    else -> -1
                }
                if (prev >= 0) {
                    playAtLocked(prev)
                } else {
                    // no previous track: restart the current one
                    val p = pendingStart
                    if (p != null) {
                        pendingStart = p.copy(positionMs = 0L)
                    } else {
                        runCatching { mediaPlayer.controls().setTime(0L) }
                    }
                    _state.update { it.copy(position = Duration.ZERO) }
                }
            }
        }
    }

    /**
     * Only the state changes here; the volume pipeline started in init reacts to it. For example,
     * 150 is stored as 100.
     */
    override suspend fun setVolume(volumePercent: Int) {
        locked {
            val clamped = volumePercent.coerceIn(0, 100)
            _state.update { it.copy(volumePercent = clamped) }
        }
    }

    /**
     * libvlc's own advance follows this mode, and onLibvlcMediaChanged checks it against
     * autoNextIndex with the same mode.
     */
    override suspend fun setRepeatMode(mode: RepeatMode) {
        locked {
            val vlcMode = when (mode) {
                RepeatMode.OFF -> PlaybackMode.DEFAULT
                RepeatMode.ALL -> PlaybackMode.LOOP
                RepeatMode.ONE -> PlaybackMode.REPEAT
            }
            listPlayer.controls().setMode(vlcMode)
            _state.update { it.copy(repeatMode = mode) }
        }
    }

    /**
     * Turning shuffle on saves the current order as the snapshot. Rows up to the current one keep
     * their places, so the current and parked indices stay valid. Turning it off maps the queue
     * back through restorePreShuffleOrder and moves the current and parked indices with it.
     * Setting the same value again does nothing.
     */
    override suspend fun setShuffle(enabled: Boolean) {
        locked {
            if (enabled != _state.value.shuffleEnabled) {
                val cur = _state.value.queueIndex
                if (enabled) {
                    preShuffleSnapshot = queueTracks.toList()
                    if (cur !in queueTracks.indices) {
                        val newOrder = queueTracks.shuffled()
                        queueTracks = newOrder
                        rebuildMediaList(newOrder)
                        _state.update { it.copy(queue = newOrder, shuffleEnabled = true) }
                    } else {
                        // keep everything up to the current track, shuffle only what follows it
                        val head = queueTracks.subList(0, cur + 1)
                        val tail = queueTracks.subList(cur + 1, queueTracks.size).shuffled()
                        val newOrder = head + tail
                        val list = currentMediaList
                        if (list != null) {
                            runCatching {
                                // Rows are removed from the end downward, so each removal leaves
                                // the lower indices still to be removed in place. For example,
                                // with six tracks and cur=1, rows 5 to 2 go and four shuffled
                                // tracks are appended.
                                for (i in queueTracks.lastIndex downTo cur + 1) list.media().remove(i)
                                tail.forEach { list.media().add(it.resourceUrl) }
                            }
                        } else {
                            rebuildMediaList(newOrder)
                        }
                        queueTracks = newOrder
                        _state.update { it.copy(queue = newOrder, shuffleEnabled = true) }
                    }
                } else {
                    val snapshot = preShuffleSnapshot
                    preShuffleSnapshot = null
                    if (snapshot == null) {
                        _state.update { it.copy(shuffleEnabled = false) }
                    } else {
                        val order = restorePreShuffleOrder(snapshot, queueTracks)
                        val newOrder = order.map { queueTracks[it] }
                        // For example, with snapshot [A,B,C], queue [A,C,B] and cur=1 (C), the
                        // order is [0,2,1]. The new queue is [A,B,C] and the new index is
                        // order.indexOf(1)=2, which is C's row.
                        val newIndex = if (cur >= 0) order.indexOf(cur) else cur
                        queueTracks = newOrder
                        rebuildMediaList(newOrder)
                        pendingStart?.let { p -> pendingStart = p.copy(index = newIndex) }
                        _state.update {
                            it.copy(
                                current = newOrder.getOrNull(newIndex),
                                queue = newOrder,
                                queueIndex = newIndex,
                                shuffleEnabled = false,
                            )
                        }
                    }
                }
            }
        }
    }

    /** Normalizes an MRL (decoded path) so libvlc's and our own spellings compare equal. */
    private fun canonicalMrl(s: String): String = runCatching {
        val uri = URI(s)
        buildString {
            uri.scheme?.let { append(it).append("://") }
            uri.host?.let { append(it) }
            if (uri.port >= 0) append(":").append(uri.port)
            uri.rawPath?.let { append(URLDecoder.decode(it, "UTF-8")) }
            uri.rawQuery?.let { append("?").append(it) }
        }
    }.getOrDefault(s)

    /**
     * The lock counts as held only when the timed call returns true. After 2000 ms teardown goes
     * ahead without it and unlock is skipped. released is checked again because another caller may
     * have finished release while this one waited.
     */
    fun release() {
        if (released) return
        // wait briefly for a running operation; tear down regardless once the timeout passes
        val gotLock = runBlocking {
            withTimeoutOrNull(2000L) { acquireOpLock() }
        } == true
        try {
            if (released) return
            released = true
            // Coroutines are cancelled before libvlc objects are freed, so the ticker and delayed
            // corrections cannot touch released players. Each release is wrapped on its own, so
            // one failure does not skip the later ones, and the factory is freed last.
            tickerJob?.cancel()
            scope.cancel()
            runCatching { listPlayer.controls().stop() }
            runCatching { currentMediaList?.release() }
            runCatching { listPlayer.release() }
            runCatching { mediaPlayer.release() }
            runCatching { factory.release() }
        } finally {
            if (gotLock) opLock.unlock()
        }
    }

    private companion object {
        const val MAX_CONSECUTIVE_ERRORS = 5
        const val ERROR_SKIP_GRACE_MS = 300L
        const val ADVANCE_CHECK_DELAY_MS = 400L
        const val DUPLICATE_EVENT_WINDOW_MS = 500L
        const val EXPLICIT_REQUEST_WINDOW_MS = 1500L
    }
}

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
    // The NUL separator keeps id and URL from running together into an equal key for different
    // pairs.
    fun trackKey(t: DidlItem.Track) = "${t.id}\u0000${t.resourceUrl}"
    val buckets =
        HashMap<String, ArrayDeque<Int>>().apply {
            current.forEachIndexed { index, track ->
                getOrPut(trackKey(track)) { ArrayDeque() }.addLast(index)
            }
        }
    val indices = ArrayList<Int>(current.size)
    // For example, with snapshot [A,B,A] and current [B,A,C,A], the buckets are A:[1,3], B:[0] and
    // C:[2]. The walk yields 1,0,3, and the unplaced 2 is appended, giving [1,0,3,2].
    for (track in snapshot) {
        buckets[trackKey(track)]?.removeFirstOrNull()?.let { indices.add(it) }
    }
    // A set makes the membership test for each remaining index constant-time.
    val placed = indices.toHashSet()
    for (i in current.indices) {
        if (i !in placed) {
            indices.add(i)
        }
    }
    return indices
}
