package dev.stave.cast.raw

import dev.stave.cast.CastDevice
import dev.stave.cast.CastIntegration
import dev.stave.cast.radio.RadioStatusClient
import dev.stave.data.SettingsStore
import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState
import dev.stave.domain.renderer.RepeatMode
import dev.stave.net.UrlPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import su.litvak.chromecast.api.v2.ChromeCast
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.math.roundToInt
import kotlin.jvm.internal.Ref

/**
 * Follows a Cast receiver over a raw [RawCastClient] socket and publishes
 * its playback state; control actions go straight to that socket.
 */
class RawCastObserver(
    private val castIntegration: CastIntegration,
    private val radio: RadioStatusClient,
    internal val settings: SettingsStore,
) : CastObserverApi {

    /** Currently discovered Cast devices, straight from [CastIntegration]. */
    val devices: StateFlow<List<CastDevice>> = castIntegration.devices

    internal val _playbackState = MutableStateFlow(PlaybackState())
    override val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    internal val _observing = MutableStateFlow(false)
    override val observing: StateFlow<Boolean> = _observing.asStateFlow()

    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    override val connectedDeviceName: StateFlow<String?> = _connectedDeviceName.asStateFlow()

    /** True while the attached session is live; reset on every teardown. */
    internal val _sessionLive = MutableStateFlow(false)
    override val sessionLive: StateFlow<Boolean> = _sessionLive.asStateFlow()

    /**
     * Name of the pick currently connecting, or null. The single-flight
     * guard of [observeOrRestore]: a pick tapped WHILE another's connect
     * is in flight is refused, not queued.
     */
    private val _pendingTargetName = MutableStateFlow<String?>(null)
    val pendingTargetName: StateFlow<String?> = _pendingTargetName.asStateFlow()

    /** Name of the device whose pick last failed, until [consumeFailure]. */
    val lastFailure = MutableStateFlow<String?>(null)

    /** Last radio snapshot applied in this session. */
    @Volatile private var radioNow: RadioStatusClient.RadioNow? = null

    /**
     * Session coroutines compare against this by identity to detect that their session was
     * replaced.
     */
    @Volatile internal var client: RawCastClient? = null
    @Volatile private var scope: CoroutineScope? = null

    /**
     * Serializes attach attempts. [disconnect] deliberately does NOT take
     * it, so a release never waits behind a connect in flight.
     */
    internal val sessionMutex = Mutex()

    /**
     * Bumped by every teardownSession(). An attach that sees the
     * generation moved while it connected abandons its client instead of
     * publishing it, so only the last accepted pick becomes the session.
     */
    private val sessionGen = AtomicInteger()

    // A receiver can keep reporting PLAYING with a frozen position after
    // another controller took over. After ZOMBIE_FREEZE_MS of a frozen
    // position the session is declared frozen; this is only a hint,
    // nothing is torn down because of it.
    @Volatile internal var positionFrozen = false
    @Volatile internal var frozenSinceMs: Long = 0L
    @Volatile internal var zombieDeclared = false
    /** Set when the receiver has been silent for [STATUS_SILENCE_MS];
     *  cleared on the next status frame. */
    @Volatile internal var silenceDeclared = false

    /**
     * Outlives every session; one failing child does not cancel the others.
     */
    private val lifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds the waiting restore so an explicit attach or disconnect can cancel it; null while the
     * restore itself attaches.
     */
    private var restoreJob: Job? = null

    /** Receiver queue item ids in device order. */
    @Volatile internal var queueOrder: List<Int> = emptyList()
    /** Metadata of the queue items seen so far, by item id. */
    @Volatile internal var queueItemsById: Map<Int, DidlItem.Track> = emptyMap()
    internal var queueChangeDebounce: Job? = null

    internal val _forceVolumeInputAllowed = MutableStateFlow(false)

    /** Nudges the radio poll; conflated, so bursts collapse into one wake. */
    internal val radioWake = Channel<Unit>(Channel.CONFLATED)

    init {
        // If a Cast was followed before this process started, re-attach
        // once discovery finds it.
        restoreJob = lifecycleScope.launch { restorePersistedFollow() }
    }

    fun consumeFailure() {
        lastFailure.value = null
    }

    /**
     * Resumes the persisted follow once discovery finds the device. Falls
     * back to the last known host after [LAST_KNOWN_HOST_GRACE_MS], and
     * stands down once the user follows something else.
     */
    private suspend fun restorePersistedFollow() {
        // Nothing to restore without a persisted follow.
        val target = settings.followedCastId.value ?: return
        // A change of the active renderer while we wait also abandons
        // this restore (the user's choice is authoritative).
        val rendererAtLaunch = settings.activeRendererUdn.value
        System.err.println("[MidebexCast/RawObserver] persisted follow for '$target' — will resume once the device is discovered")
        val probe: Flow<RestoreProbe> = combine(
            castIntegration.devices,
            settings.followedCastId,
            settings.activeRendererUdn,
        ) { devs, followed, renderer ->
            if (followed != target || renderer != rendererAtLaunch) {
                RestoreProbe.Superseded
            } else {
                devs.firstOrNull { it.id == target }?.let { RestoreProbe.Found(it) } ?: RestoreProbe.Waiting
            }
        }
        val found = withTimeoutOrNull(LAST_KNOWN_HOST_GRACE_MS) { probe.first { it != RestoreProbe.Waiting } }
            ?: run {
                // Discovery did not produce the device inside the grace
                // window: try its last known host before waiting on.
                if (rescueByLastKnownHost(target, rendererAtLaunch)) return
                // Waits with no further timeout until the device is discovered or the follow is
                // superseded.
                probe.first { it != RestoreProbe.Waiting }
            }
        when (found) {
            is RestoreProbe.Found -> {
                val device = found.device
                if (_observing.value) return // a user pick already landed
                // Cleared before attaching because observeOutcome cancels restoreJob, which here
                // is this very coroutine.
                restoreJob = null
                try {
                    observe(device)
                } catch (c: CancellationException) {
                    throw c // cancelled by a pick (pick authoritative) — NOT a failure
                } catch (e: Exception) {
                    // The persisted follow survives a failed connect so the
                    // next launch retries.
                    System.err.println(
                        "[MidebexCast/RawObserver] follow restore: " +
                        "connect to '${device.friendlyName}' failed " +
                        "(${e.javaClass.simpleName}: ${e.message}); " +
                        "keeping the persisted follow so the next launch retries",
                    )
                }
            }
            else -> {
                System.err.println(
                    "[MidebexCast/RawObserver] follow restore for '$target' " +
                    "superseded by a user action this session",
                )
            }
        }
    }

    internal sealed interface RestoreProbe {
        data object Waiting : RestoreProbe
        data object Superseded : RestoreProbe
        data class Found(val device: CastDevice) : RestoreProbe
    }

    /**
     * Tries the followed device's last known host when discovery did not
     * find it in time. Only acts while the user still follows [target] on
     * the renderer active at launch.
     *
     * @return true when there is nothing left to wait for.
     */
    private suspend fun rescueByLastKnownHost(target: String, rendererAtLaunch: String?): Boolean {
        val last = settings.lastKnownHosts.value[target] ?: run {
            System.err.println("[MidebexCast/RawObserver] '$target' not discovered after ${LAST_KNOWN_HOST_GRACE_MS / 1000}s and no last known host — still waiting")
            return false
        }
        // Re-check at the grace boundary — a pick may have landed in
        // those 20s.
        if (settings.followedCastId.value != target || settings.activeRendererUdn.value != rendererAtLaunch) return false
        // An attach is already live or in flight, so there is nothing left for the restore to wait
        // for.
        if (_observing.value) return true
        // A blank stored name falls back to the device id.
        val name = last.friendlyName.ifBlank { target }
        System.err.println("[MidebexCast/RawObserver] '$name' not discovered after ${LAST_KNOWN_HOST_GRACE_MS / 1000}s — trying its last known host")
        val device = CastDevice(
            id = target,
            friendlyName = name,
            isGroup = false,
            backing = ChromeCast(last.host, last.port),
        )
        val self = currentCoroutineContext()[Job]
        // Drop the claim so the attach below does not cancel this very
        // coroutine.
        restoreJob = null
        val attached = try {
            withTimeoutOrNull(ATTACH_TIMEOUT_MS) { observe(device) } ?: false
        } catch (c: CancellationException) {
            // A user pick raced in: it owns the restore now.
            throw c
        } catch (e: Exception) {
            // Swallow and keep waiting: the persisted follow survives for
            // a later attempt.
            System.err.println(
                "[MidebexCast/RawObserver] last known host for '$name' failed " +
                    "(${e.javaClass.simpleName}: ${e.message}); keeping the follow, waiting for discovery",
            )
            false
        }
        if (attached) {
            System.err.println("[MidebexCast/RawObserver] attached to '$name' via its last known host")
            return true
        }
        // Reclaim the restore slot unless another attach took it meanwhile.
        if (restoreJob == null) restoreJob = self
        return _observing.value
    }

    /**
     * @return true if [device] is now observed, false if the attach
     *         failed or was superseded by a newer pick.
     */
    suspend fun observe(device: CastDevice): Boolean = observeOutcome(device) == AttachOutcome.Attached

    /** Full attach verdict — [observeOrRestore] needs "Superseded" to be
     *  distinct from "Failed" to decide whether restoring the previous
     *  follow is legitimate. */
    internal enum class AttachOutcome { Attached, Superseded, Failed }

    internal suspend fun observeOutcome(device: CastDevice): AttachOutcome {
        // An explicit attach overrides any deferred restore attempt still
        // waiting for discovery.
        restoreJob?.cancel()
        restoreJob = null
        return sessionMutex.withLock { observeLocked(device) }
    }

    private suspend fun observeLocked(device: CastDevice): AttachOutcome {
        // ONE TARGET: drop any current follow before opening a new one.
        teardownSession()
        // Capture AFTER the teardown bump: a later pick moves the counter
        // again and this attempt abandons itself.
        val gen = sessionGen.get()

        val host = device.host
        // The previous session is already torn down at this point, so a device without a host
        // still ends the current follow.
        if (host == null) {
            System.err.println("[MidebexCast/RawObserver] cannot observe ${device.friendlyName}: no host")
            return AttachOutcome.Failed
        }
        val port = device.port
        settings.setFollowedCastId(device.id)
        // A newer pick may have landed while the follow was persisted; do
        // not connect only to be abandoned.
        if (gen != sessionGen.get()) return AttachOutcome.Superseded

        val c = RawCastClient(host, port)
        // One scope per session; cancelling it stops every coroutine launched below.
        val sc = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Published before connect, so _observing is already true while the socket connects and
        // the restore checks of _observing count this attempt.
        client = c
        scope = sc
        _observing.value = true
        _connectedDeviceName.value = device.friendlyName
        // Receiver queue: item ids, metadata in batches of 20, debounced changes. Subscribed before
        // connect, so the first session change is not emitted before anyone listens.
        sc.launch(start = CoroutineStart.UNDISPATCHED) { collectQueueEvents(c, this, sc) }

        try {
            c.connect()
        } catch (t: Throwable) {
            // A newer attach already tore us down: only drop our own socket
            // and scope, never the newer session. A cancellation still
            // propagates.
            if (gen != sessionGen.get()) {
                // The generation moved, so a newer attach owns the shared fields; only this
                // attempt's own socket and scope are closed here.
                c.disconnect()
                sc.cancel()
                if (t is CancellationException) throw t
                return AttachOutcome.Superseded
            }
            // OWN attempt failed → full teardown, then rethrow.
            teardownSession()
            throw t
        }
        // Superseded while this socket connected: drop it and stay out of
        // the newer session's way.
        if (gen != sessionGen.get()) {
            c.disconnect()
            sc.cancel()
            // Only tear down when the published client is still this socket, so a newer session's
            // socket and state are never dropped by this stale attempt.
            if (client === c) teardownSession()
            return AttachOutcome.Superseded
        }

        // Remember where the device answered, for a later rescue.
        lifecycleScope.launch {
            // Launched on lifecycleScope so the write is not cancelled with the session scope.
            rememberHost(device, host)
        }

        // Media status reports: freeze tracking, the frozen-session catch, sessionLive and the
        // published state.
        val lastSeq = Ref.LongRef().apply { element = -1L }
        val prevReport = Ref.ObjectRef<RawCastClient.MediaStatus>()
        sc.launch { observeMediaStatus(c, lastSeq, prevReport, device, host) }

        // Local position tick between status reports.
        sc.launch { updatePositionLoop(c) }

        // Lost connection: follow a moved leader, else retry, else release.
        sc.launch { observeConnection(c, this@RawCastObserver, device, host) }

        // Status silence watchdog.
        sc.launch { watchStatusSilence(c, this@RawCastObserver, device, host) }

        // Ask for receiver status with backoff until the device reports its volume.
        sc.launch { bootstrapVolume(c) }

        sc.launch { keepAlive(c) }

        // Wake the radio poll on a new content/title, a new status URL, or a session going live.
        sc.launch { observeMediaTitles(c, this@RawCastObserver) }
        sc.launch { observeMusicnowUrl(this@RawCastObserver) }
        sc.launch { watchSessionLive() }

        // Radio overlay: while the session is live, poll the device's group on every wake or
        // every POLL_INTERVAL_MS; failed polls back off up to MAX_BACKOFF_MS and keep the last
        // snapshot, NULL_READS_BEFORE_LATCH no-station polls in a row drop it.
        sc.launch {
            var nullReads = 0
            var wait = RadioStatusClient.POLL_INTERVAL_MS
            while (true) {
                if (_sessionLive.value) {
                    when (val poll = radio.poll(device.friendlyName)) {
                        is RadioStatusClient.Poll.Station -> {
                            nullReads = 0
                            wait = RadioStatusClient.POLL_INTERVAL_MS
                            applyRadio(c, poll.now)
                        }
                        RadioStatusClient.Poll.NoStation -> {
                            wait = RadioStatusClient.POLL_INTERVAL_MS
                            if (++nullReads >= RadioStatusClient.NULL_READS_BEFORE_LATCH) applyRadio(c, null)
                        }
                        RadioStatusClient.Poll.Disabled -> {
                            nullReads = 0
                            wait = RadioStatusClient.POLL_INTERVAL_MS
                            applyRadio(c, null)
                        }
                        RadioStatusClient.Poll.Failed -> wait = (wait * 2).coerceAtMost(RadioStatusClient.MAX_BACKOFF_MS)
                    }
                }
                withTimeoutOrNull(wait) { radioWake.receive() }
            }
        }
        return AttachOutcome.Attached
    }

    // Tracks whether the reported position stopped moving while playing.
    internal fun trackFreeze(prev: RawCastClient.MediaStatus?, ms: RawCastClient.MediaStatus, now: Long) {
        val active = setOf("PLAYING", "BUFFERING")
        // Frozen needs two consecutive reports that are both active, in the same media session,
        // with the same nonzero position.
        val frozenNow = prev != null &&
            ms.playerState in active &&
            prev.playerState in active &&
            ms.mediaSessionId == prev.mediaSessionId &&
            ms.currentTime > 0.0 &&
            ms.currentTime == prev.currentTime
        // Only transitions are recorded, so frozenSinceMs keeps the moment the freeze began.
        if (frozenNow == positionFrozen) return
        positionFrozen = frozenNow
        frozenSinceMs = if (frozenNow) now else 0L
        if (!frozenNow && zombieDeclared) {
            zombieDeclared = false
            System.err.println("[MidebexCast/RawObserver] position moving again — frozen-session declaration withdrawn")
        }
    }

    // A discovered device with the same name announced on another host.
    internal fun movedLeader(device: CastDevice, host: String): CastDevice? =
        castIntegration.devices.value.firstOrNull {
            // A device with the same friendly name on a different, known host counts as the moved
            // leader.
            it.friendlyName == device.friendlyName && it.host != null && it.host != host
        }

    internal fun followMovedLeader(c: RawCastClient, moved: CastDevice, reason: String) {
        System.err.println("[MidebexCast/RawObserver] leader for '${moved.friendlyName}' moved to ${moved.host} ($reason) — following")
        lifecycleScope.launch {
            // Only the session that noticed the move acts; if the client was replaced meanwhile,
            // the newer session stays.
            if (client === c) observeOutcome(moved)
        }
    }

    private fun releaseSession(c: RawCastClient) {
        lifecycleScope.launch {
            sessionMutex.withLock {
                // Checked under the mutex so a release that arrives late never tears down a
                // session that an attach has just replaced.
                if (client === c) teardownSession()
            }
        }
    }

    /**
     * User pick of [device]. Only one pick connects at a time; a failed
     * pick falls back to the device that was connected before it.
     *
     * @return true if [device] is now observed.
     */
    suspend fun observeOrRestore(device: CastDevice): Boolean {
        // Single flight: a second pick while one is connecting returns false and changes no state.
        if (!_pendingTargetName.compareAndSet(null, device.friendlyName)) {
            System.err.println(
                "[MidebexCast/RawObserver] pick of '${device.friendlyName}' ignored — " +
                    "still connecting to '${_pendingTargetName.value}'",
            )
            return false
        }
        // Looked up by name among discovered devices; null when nothing is connected or the
        // connected device is no longer listed.
        val previous = castIntegration.devices.value.firstOrNull { it.friendlyName == _connectedDeviceName.value }
        // Captured before the attach, because observeOutcome writes the new device id into
        // followedCastId.
        val persistedBefore = settings.followedCastId.value
        val outcome = try {
            // A timeout cancels the attach inside connect, which tears down its own session, and
            // it is reported as Failed.
            withTimeoutOrNull(ATTACH_TIMEOUT_MS) { observeOutcome(device) } ?: run {
                System.err.println("[MidebexCast/RawObserver] '${device.friendlyName}' did not answer within 20s")
                AttachOutcome.Failed
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            System.err.println(
                "[MidebexCast/RawObserver] pick of '${device.friendlyName}' failed " +
                    "(${e.javaClass.simpleName}: ${e.message})",
            )
            AttachOutcome.Failed
        } finally {
            // Clears the guard only if it still holds this pick's name.
            _pendingTargetName.compareAndSet(device.friendlyName, null)
        }
        when (outcome) {
            AttachOutcome.Attached -> return true
            // A newer pick owns the session, so nothing is restored and no failure is recorded.
            AttachOutcome.Superseded -> return false
            AttachOutcome.Failed -> {
                System.err.println(
                    "[MidebexCast/RawObserver] pick of '${device.friendlyName}' failed — " +
                        "restoring ${previous?.friendlyName ?: "nothing"}",
                )
                lastFailure.value = device.friendlyName
                // No restore when the previous device is already connected again.
                val alreadyBack = previous != null && _observing.value &&
                    _connectedDeviceName.value == previous.friendlyName
                // Re-picking the device already followed does not retry it as its own fallback.
                if (previous != null && previous.id != device.id && !alreadyBack) {
                    try {
                        observeOutcome(previous)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (e: Exception) {
                        System.err.println(
                            "[MidebexCast/RawObserver] restoring '${previous.friendlyName}' failed " +
                                "(${e.javaClass.simpleName}: ${e.message})",
                        )
                    }
                } else if (previous == null && settings.followedCastId.value == device.id) {
                    // Nothing to go back to: put the earlier follow back.
                    settings.setFollowedCastId(persistedBefore)
                }
            }
        }
        return false
    }

    /**
     * Detach from the current device. Cheap and synchronous for UI
     * callers; forgetting the follow runs in the background.
     */
    override fun disconnect() {
        // An explicit release wins over a deferred restore attempt too.
        restoreJob?.cancel()
        restoreJob = null
        teardownSession()
        // The follow is forgotten after the session is already torn down, without making the
        // caller wait.
        lifecycleScope.launch { settings.setFollowedCastId(null) }
    }

    /**
     * Ends the current session: bumps the generation FIRST so any
     * in-flight attach abandons itself, then drops scope and socket and
     * resets all published state.
     */
    internal fun teardownSession() {
        // The bump must come before the fields are cleared: an attach checking the generation then
        // abandons itself instead of publishing into state that is being reset.
        sessionGen.incrementAndGet()
        scope?.cancel()
        scope = null
        client?.disconnect()
        client = null
        _observing.value = false
        _connectedDeviceName.value = null
        _sessionLive.value = false
        positionFrozen = false
        frozenSinceMs = 0L
        zombieDeclared = false
        silenceDeclared = false
        _playbackState.value = PlaybackState()
        // The debounce job ran in the session scope cancelled above, so it only needs forgetting.
        queueChangeDebounce = null
        queueOrder = emptyList()
        queueItemsById = emptyMap()
        // Cleared so that applyRadio treats the next snapshot as a change and applies it.
        radioNow = null
        // Forced volume input is allowed per session only.
        _forceVolumeInputAllowed.value = false
    }

    // ── Control actions ──────────────────────────────────────────────────
    override suspend fun play() {
        // Optimistic: show PLAYING before the device confirms.
        _playbackState.update { it.copy(isPlaying = true, isBuffering = false, isStopped = false) }
        client?.play()
    }
    override suspend fun pause() {
        _playbackState.update { it.copy(isPlaying = false, isBuffering = false) }
        client?.pause()
    }
    override suspend fun stop() {
        _playbackState.update { it.copy(isPlaying = false, isBuffering = false, isStopped = true) }
        client?.stop()
    }
    override suspend fun next() { client?.next() }
    override suspend fun previous() { client?.previous() }
    override suspend fun seek(position: Duration) {
        // A live stream (no duration) has nothing to seek to.
        if (_playbackState.value.duration <= Duration.ZERO) {
            System.err.println("[MidebexCast/RawObserver] seek refused: live stream")
            return
        }
        // Optimistic: show the chosen position before the device confirms.
        _playbackState.update { it.copy(position = position) }
        // The device takes seconds as a fraction: 90 500 ms is sent as 90.5.
        client?.seek(position.inWholeMilliseconds / 1000.0)
    }
    override suspend fun setRepeatMode(mode: RepeatMode) {
        val repeat = when (mode) {
            RepeatMode.OFF -> "REPEAT_OFF"
            RepeatMode.ALL -> "REPEAT_ALL"
            RepeatMode.ONE -> "REPEAT_SINGLE"
        }
        client?.setRepeatMode(repeat)
    }
    override suspend fun setShuffle(on: Boolean) {
        // Cast doesn't expose shuffle separately from repeat; combine. Turning shuffle off keeps
        // the repeat mode shown.
        if (on) client?.setRepeatMode("REPEAT_ALL_AND_SHUFFLE") else setRepeatMode(_playbackState.value.repeatMode)
    }
    override suspend fun setVolume(percent: Int) {
        // Until the device has reported its volume (or input was
        // force-allowed), a slider value cannot be trusted to overwrite it.
        val c = client ?: return
        if (!c.mediaStatus.value.volumeKnown && !_forceVolumeInputAllowed.value) {
            System.err.println(
                "[MidebexCast/RawObserver] setVolume($percent) ignored: " +
                    "device volume not yet known. Slider input will be " +
                    "honored once the device reports its current level.",
            )
            return
        }
        // Out-of-range input is clamped: 140 becomes 100 and is sent as 1.0.
        val clamped = percent.coerceIn(0, 100)
        // Optimistic: show the target volume before the device confirms.
        _playbackState.update { it.copy(volumePercent = clamped) }
        c.setVolume(clamped / 100.0)
    }
    /** Play the queue entry at [index]. */
    override suspend fun jumpToQueueItem(index: Int) {
        val c = client ?: return
        // An index outside the known queue is ignored.
        val itemId = queueOrder.getOrNull(index) ?: return
        _playbackState.update { it.copy(queueIndex = index) }
        c.queueJumpTo(itemId)
    }

    // ── Internal state mutation from frames ──────────────────────────────

    // Re-apply the radio overlay only when the radio data actually changed.
    private fun applyRadio(c: RawCastClient, now: RadioStatusClient.RadioNow?) {
        // radioNow is updated even when the session was replaced, so a snapshot is applied at most
        // once.
        if (now == radioNow) return
        radioNow = now
        if (client !== c) return // session replaced while waiting for the API
        // Re-apply radio metadata now; we DON'T modify play state.
        _playbackState.update { it.copy(current = buildState(c.mediaStatus.value, it, freshReport = false).current) }
    }

    // [prior] supplies what a frame does not carry authoritatively.
    // [freshReport] is true ONLY on a real status report; only then is the
    // position taken from the frame, otherwise the last known one is kept.
    internal fun buildState(ms: RawCastClient.MediaStatus, prior: PlaybackState, freshReport: Boolean): PlaybackState {
        // Radio overlay WINS when (a) the upstream has data for this slot and
        // (b) the receiver isn't reporting real duration (radio = live stream).
        val rn = radioNow
        // The radio overlay needs a radio title, a receiver duration of zero or less, and a
        // nonzero media session id.
        val overlay = rn?.title != null && ms.duration <= 0.0 && ms.mediaSessionId != 0

        val itemId = ms.currentItemId
        // Queue metadata is used only when there is no overlay.
        val fromQueue = if (overlay) null else itemId?.let { queueItemsById[it] }
        val logicalCurrent =
            if (fromQueue != null) {
                fromQueue.copy(
                    id = fromQueue.resourceUrl.ifBlank { fromQueue.id },
                    duration = fromQueue.duration ?: ms.duration.seconds,
                )
            } else if (overlay || !ms.title.isNullOrBlank()) {
                // Track.id is the content id (or the station key for the
                // radio overlay).
                val castId = if (overlay) "station:${rn!!.station}|${rn.title}|${rn.artist ?: ""}" else ms.contentId ?: ""
                DidlItem.Track(
                    id         = castId,
                    parentId   = "",
                    title      = if (overlay) rn!!.title!! else (ms.title ?: ""),
                    artist     = if (overlay) rn!!.artist else ms.artist,
                    albumArtist= if (overlay) rn!!.artist else ms.artist,
                    album      = if (overlay) rn!!.station else ms.album,
                    duration   = ms.duration.seconds,
                    albumArtUri= gateArt(if (overlay) rn!!.albumArtUrl ?: ms.albumArtUrl else ms.albumArtUrl),
                    resourceUrl= castId,
                )
            } else null

        val queue = buildQueueTracks()
        // -1 when the frame names no item or the item is not in the current order.
        val qIndex = itemId?.let { queueOrder.indexOf(it) } ?: -1

        return PlaybackState(
            current = logicalCurrent,
            queue = queue,
            queueIndex = qIndex,
            isPlaying = ms.playerState == "PLAYING",
            isBuffering = ms.playerState == "BUFFERING",
            isStopped = ms.playerState == "IDLE",
            position = if (freshReport) ms.currentTime.seconds else prior.position,
            duration = ms.duration.seconds,
            volumePercent = if (ms.volumeKnown) (ms.volume * 100).roundToInt() else prior.volumePercent,
            repeatMode = when (ms.repeatMode) {
                "REPEAT_ALL_AND_SHUFFLE" -> RepeatMode.ALL
                "REPEAT_SINGLE" -> RepeatMode.ONE
                "REPEAT_ALL" -> RepeatMode.ALL
                else -> RepeatMode.OFF
            },
            shuffleEnabled = ms.repeatMode == "REPEAT_ALL_AND_SHUFFLE",
        )
    }

    /**
     * Walk the device-ordered [queueOrder] and look each id up in
     * [queueItemsById]; an id without metadata yet renders as a
     * placeholder.
     */
    private fun buildQueueTracks(): List<DidlItem.Track> {
        val order = queueOrder
        if (order.isEmpty()) return emptyList()
        val seen = queueItemsById
        return order.map { id -> seen[id] ?: placeholderTrack(id) }
    }

    // Publish the rebuilt current track and queue; play state and
    // position stay as they are.
    internal fun publishQueue(c: RawCastClient) {
        if (client !== c) return
        _playbackState.update { prior ->
            val built = buildState(c.mediaStatus.value, prior, freshReport = false)
            // Only current track and queue change; play state, position and volume stay as they
            // were.
            prior.copy(current = built.current, queue = built.queue, queueIndex = built.queueIndex)
        }
    }

    // Album art is shown if it is on the LAN, or if external calls are
    // allowed.
    private fun gateArt(url: String?): String? =
        if (url == null) null
        else if (UrlPolicy.isLanUrl(url) || settings.allowExternalCalls.value) url else null

    // Map a QueueItemLite into a Track whose id is `cast-queue:<itemId>`.
    internal fun RawCastClient.QueueItemLite.toTrack(): DidlItem.Track = DidlItem.Track(
        id = "cast-queue:$itemId",
        parentId = "",
        title = title ?: contentId?.substringAfterLast('/') ?: "Unknown track",
        artist = artist,
        albumArtist = artist,
        album = album,
        duration = durationSeconds?.seconds,
        albumArtUri = gateArt(albumArtUrl),
        resourceUrl = contentId ?: "",
    )

    // Stand-in for a queue entry whose metadata has not arrived yet.
    private fun placeholderTrack(itemId: Int): DidlItem.Track = DidlItem.Track(
        id = "cast-queue:$itemId",
        parentId = "",
        title = "…",
        resourceUrl = "",
    )

    /** Wakes the radio poll and asks the receiver for a fresh media status. */
    override suspend fun requestStatusRefresh() {
        // The channel is conflated, so trySend never suspends and repeated wakes collapse into
        // one.
        radioWake.trySend(Unit)
        client?.requestMediaStatus()
    }


    companion object {
        internal const val VOLUME_BOOTSTRAP_INITIAL_DELAY_MS = 300L
        internal const val VOLUME_BOOTSTRAP_MAX_DELAY_MS = 2_500L
        internal const val VOLUME_BOOTSTRAP_MAX_ATTEMPTS = 8
        internal const val QUEUE_FETCH_BATCH = 20
        internal const val QUEUE_CHANGE_DEBOUNCE_MS = 300L
        internal const val RECONNECT_ATTEMPTS = 4
        internal const val RECONNECT_GAP_MS = 5_000L
        /** Receiver silence after which the session is declared silent. */
        internal const val STATUS_SILENCE_MS = 150_000L
        /** How long the position must stay frozen while playing before the
         *  session is declared frozen. Only a hint; nothing waits on it. */
        const val ZOMBIE_FREEZE_MS = 300_000L
        /** Cap on one attach attempt. */
        const val ATTACH_TIMEOUT_MS = 20_000L

        /** How long discovery gets to find a followed device before its
         *  last known host is tried. */
        const val LAST_KNOWN_HOST_GRACE_MS = 20_000L
    }
}
