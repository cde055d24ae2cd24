package dev.stave.upnp.renderer

import dev.stave.domain.model.DidlItem
import dev.stave.domain.model.RemoteRenderer
import dev.stave.domain.renderer.PlaybackState
import dev.stave.domain.renderer.Renderer
import dev.stave.domain.renderer.RepeatMode
import dev.stave.upnp.UpnpServiceHolder
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.jupnp.controlpoint.ActionCallback
import org.jupnp.controlpoint.SubscriptionCallback
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.meta.RemoteDevice
import org.jupnp.model.meta.RemoteService
import org.jupnp.model.types.UDAServiceType
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser
import org.jupnp.support.avtransport.lastchange.AVTransportVariable
import org.jupnp.support.model.Channel
import org.jupnp.support.model.TransportState
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable

/**
 * [Renderer] adapter for a remote UPnP/DLNA MediaRenderer.
 *
 * Finds the jupnp `RemoteDevice` by UDN, subscribes to AVTransport and
 * RenderingControl LastChange events, pulls the initial AVT state and volume
 * on attach and polls transport/position info afterwards.
 *
 * Playback verbs are sent through `ControlPoint.execute(ActionCallback)`
 * against the renderer's `AVTransport` / `RenderingControl` services.
 *
 * **Lifecycle**:
 * - [attach] performs the initial pulls and registers the subscriptions.
 *   Does nothing if already attached.
 * - [detach] ends the subscriptions and the position poller and shuts down
 *   the instance CoroutineScope.
 */
class RemoteUpnpRenderer(
    private val target: RemoteRenderer,
    private val holder: UpnpServiceHolder,
) : Renderer {

    internal val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    /**
     * Local play queue. The remote renderer only ever gets the current URI
     * and the pre-loaded next URI.
     */
    internal val queue = mutableListOf<DidlItem.Track>()

    /** Index of the queue item last handed to the remote device (-1 = none). */
    internal var queueIndex: Int = -1

    /**
     * State + queue mutations are order-sensitive: a stop/position emission
     * can race a load() call. Single-permit dispatcher keeps them serial.
     */
    internal val queueCtx: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Set by [stop] so the resulting STOPPED transition from the remote device
     * (caused by our own SOAP call) doesn't trigger the auto-advance logic.
     * Cleared by [play], [load] and when the renderer reports PLAYING again.
     */
    @Volatile private var userRequestedStop = false

    /**
     * Wall-clock moment we last asked the renderer to play a track, and
     * the position we last saw for it (0 at hand-off). Together they let
     * [onRemoteStopped] tell "the renderer ran off the end of this track"
     * (position ≈ duration → auto-advance to the next item) from a stop in
     * the middle of the track.
     */
    @Volatile private var lastTrackSentAt: Long = 0L
    @Volatile private var lastSeenPosition: Duration = Duration.ZERO

    /**
     * URIs of the current and previous track, plus the rewritten forms the
     * renderer reported for them, so an incoming CurrentTrackURI can be
     * recognised as one of our own sends.
     */
    private var currentRemoteUri: String? = null
    private var currentRemoteAlias: String? = null
    private var previousRemoteUri: String? = null
    private var previousRemoteAlias: String? = null

    /**
     * Non-null while shuffle is on: the queue's pre-shuffle order, kept so
     * shuffle-off can rebuild it.
     */
    internal var preShuffleOrder: List<DidlItem.Track>? = null

    /**
     * URI we last asked the renderer to play. The NOTIFY for our own
     * [sendTrackAt] carries the same URI; recognising it lets us swallow the
     * echo and not mistake it for an external takeover. Set just before
     * sending, cleared as soon as an incoming URI matches.
     */
    @Volatile private var pendingExpectedUri: String? = null

    /** Instance-level scope for the initial pulls and the position poller; [detach] cancels it. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var avtSubscription: SubscriptionCallback? = null
    private var rcSubscription: SubscriptionCallback? = null
    private var positionPollerJob: Job? = null

    private val avtParser by lazy { AVTransportLastChangeParser() }
    private val rcParser by lazy { RenderingControlLastChangeParser() }

    val targetUdn: String get() = target.udn
    val targetFriendlyName: String get() = target.friendlyName

    // ---------- Lifecycle ----------

    /** Opens the subscriptions, pulls the initial state and starts the position poller. */
    fun attach() {
        // Being attached means an AVTransport subscription exists. A device without AVTransport
        // leaves it null, so a later attach() tries again.
        if (avtSubscription != null) return // already attached
        log("attach() target=${target.friendlyName} udn=${target.udn}")

        val remote = findRemoteDevice()
        if (remote == null) {
            log("Device with UDN ${target.udn} is not in the registry — cannot attach")
            return
        }

        // Initial state pulls run on the single-permit queueCtx so they are
        // serialised with the other queue/state work.
        scope.launch(queueCtx) {
            // Each pull is wrapped on its own, so a throwing AVT pull does not prevent the volume
            // pull.
            catching("pullInitialAvtState") { pullInitialAvtState(remote) }
            catching("pullInitialVolume") { pullInitialVolume(remote) }
        }

        remote.findAvtService()?.let { svc ->
            val sub = AvtSubscriptionCallback(svc, this)
            holder.controlPoint?.execute(sub)
            avtSubscription = sub
        } ?: log("Remote device has no AVTransport service — degraded mode")

        remote.findRcService()?.let { svc ->
            val sub = RcSubscriptionCallback(svc, this)
            holder.controlPoint?.execute(sub)
            rcSubscription = sub
        } ?: log("Remote device has no RenderingControl service — volume disabled")

        startPositionPoller()
    }

    fun detach() {
        log("detach() target=${target.friendlyName}")
        // Each end() is guarded separately, so one failing subscription does not stop the other,
        // or the poller, from being torn down.
        runCatching { avtSubscription?.end() }
        runCatching { rcSubscription?.end() }
        avtSubscription = null
        rcSubscription = null
        positionPollerJob?.cancel()
        positionPollerJob = null
        scope.cancel()
    }

    // ---------- Playback verbs ----------

    override suspend fun play() {
        // Cleared before Play, so the PLAYING that follows and later end-of-track stops can
        // auto-advance again.
        userRequestedStop = false
        invokeAvtAction("Play", mapOf("Speed" to "1"))
    }

    override suspend fun pause() { invokeAvtAction("Pause") }

    override suspend fun stop(): Unit = withContext(queueCtx) {
        // Mark the stop as user-initiated FIRST so the STOPPED event we're
        // about to cause doesn't trigger auto-advance. Clear pre-loaded next-URI
        // so we don't auto-fire the queue either.
        userRequestedStop = true
        // The pre-loaded next URI is cleared before Stop, so the renderer has nothing to hand off
        // to. A throwing clear still lets Stop go out.
        catching("clear next") {
            invokeAvtAction("SetNextAVTransportURI", mapOf("NextURI" to "", "NextURIMetaData" to ""))
        }
        invokeAvtAction("Stop")
    }

    override suspend fun seekTo(position: Duration) {
        invokeAvtAction("Seek", mapOf(
            "Unit" to "REL_TIME",
            "Target" to formatDurationAsUpnpClock(position),
        ))
    }

    override suspend fun next(): Unit = withContext(queueCtx) {
        if (queue.isEmpty()) {
            invokeAvtAction("Next")
            return@withContext
        }
        when {
            queueIndex < queue.lastIndex -> sendTrackAt(queueIndex + 1, autoplay = true)
            _state.value.repeatMode == RepeatMode.ALL -> sendTrackAt(0, autoplay = true)
            else -> { /* end of queue without repeat — no-op */ }
        }
    }

    override suspend fun previous(): Unit = withContext(queueCtx) {
        if (queue.isEmpty()) {
            invokeAvtAction("Previous")
            return@withContext
        }
        when {
            // Walk backwards past local-only tracks; restart the current one if none is playable.
            queueIndex > 0 -> if (!sendTrackAt(queueIndex - 1, autoplay = true, step = -1)) seekTo(Duration.ZERO)
            // At the first track: restart it.
            else -> seekTo(Duration.ZERO)
        }
    }

    override suspend fun setVolume(volumePercent: Int) {
        // Clamped before use. For example, 130 becomes 100 and -5 becomes 0. The state is updated
        // before the SOAP call, whatever its outcome.
        val clamped = volumePercent.coerceIn(0, 100)
        _state.update { it.copy(volumePercent = clamped) }
        invokeRcAction("SetVolume", mapOf("Channel" to "Master", "DesiredVolume" to clamped.toString()))
    }

    // ---------- Queue management ----------

    /**
     * Replaces the queue with [tracks] and sends the track at [startIndex]
     * (playing it when [autoplay] is set); the following item is pre-loaded
     * via `SetNextAVTransportURI`.
     *
     * A `load()` after a user [stop] resets [userRequestedStop] so the new
     * sequence is allowed to auto-advance.
     */
    override suspend fun load(tracks: List<DidlItem.Track>, startIndex: Int, autoplay: Boolean): Unit = withContext(queueCtx) {
        queue.clear()
        userRequestedStop = false   // a new play sequence is allowed to auto-advance to track 2
        if (tracks.isEmpty()) {
            queueIndex = -1
            // A cleared queue invalidates any shuffle snapshot — otherwise a
            // later shuffle-off would "restore" the old, unrelated order.
            preShuffleOrder = null
            publishQueueState()
            return@withContext
        }
        queue.addAll(tracks)
        // Out-of-range start indices are clamped. With 3 tracks, 7 becomes 2 and -1 becomes 0.
        queueIndex = startIndex.coerceIn(0, queue.lastIndex)
        // With shuffle on, snapshot the order as passed in and shuffle the
        // tail after the current track; with shuffle off, no snapshot.
        preShuffleOrder = if (_state.value.shuffleEnabled) {
            // toList() copies the order before shuffleTailAfterCurrent rearranges the queue in
            // place.
            queue.toList().also {
                shuffleTailAfterCurrent()
            }
        } else null

        publishQueueState()
        sendTrackAt(queueIndex, autoplay = autoplay)
    }

    override suspend fun enqueue(tracks: List<DidlItem.Track>): Unit = withContext(queueCtx) { enqueueTracks(tracks) }
    override suspend fun playNext(tracks: List<DidlItem.Track>): Unit = withContext(queueCtx) { playNextTracks(tracks) }
    override suspend fun skipToQueueItem(index: Int): Unit = withContext(queueCtx) { playQueueEntry(index) }
    override suspend fun removeFromQueue(index: Int): Unit = withContext(queueCtx) { removeQueueEntry(index) }
    override suspend fun moveInQueue(from: Int, to: Int): Unit = withContext(queueCtx) { moveTrackInQueue(from, to) }

    override suspend fun clearQueue(): Unit = withContext(queueCtx) {
        queue.clear()
        queueIndex = -1
        preShuffleOrder = null
        stop()  // marks userRequestedStop — auto-advance disabled
        _state.update { it.copy(current = null, queue = emptyList(), queueIndex = -1) }
    }

    /** Only http(s) resources can be fetched by the remote renderer. */
    private fun isRemotePlayable(track: DidlItem.Track): Boolean =
        track.resourceUrl.startsWith("http://", ignoreCase = true) ||
            track.resourceUrl.startsWith("https://", ignoreCase = true)

    /**
     * Find a remote-playable track at/after [index] (stepping by [step]) and
     * send it via SetAVTransportURI, skipping local-only entries. If no
     * suitable item remains on a forward step from a valid index, the
     * renderer is stopped.
     *
     * Returns whether a track was sent.
     */
    internal suspend fun sendTrackAt(index: Int, autoplay: Boolean, step: Int = 1): Boolean {
        // Stamped before we know a send will happen.
        lastTrackSentAt = System.currentTimeMillis()
        var resolved = index
        // Walks in the direction of step until it finds an http(s) track or leaves the queue.
        // Example: with queue [http, file, file, http], index 1 and step 1, resolved ends at 3.
        while (resolved in queue.indices && !isRemotePlayable(queue[resolved])) resolved += step
        val track = queue.getOrNull(resolved)
        if (track == null) {
            log("No http(s) track from index $index on — local files can't play on ${target.friendlyName}")
            // Only a forward miss from a valid index stops the renderer. A backward miss returns
            // false so previous() can restart the current track instead.
            if (step > 0 && index in queue.indices) stop()
            publishQueueState()
            return false
        }
        if (resolved != index) {
            // Number of tracks we stepped past.
            log("Skipped ${abs(resolved - index)} local-only track(s)")
        }
        queueIndex = resolved

        val didl = DidlLiteCodec.encodeTrack(track)
        // Swap current→previous before updating, so the next NOTIFY can be
        // recognized as one of our own tracks vs "an external controller
        // took over".
        previousRemoteUri = currentRemoteUri
        previousRemoteAlias = currentRemoteAlias
        currentRemoteUri = track.resourceUrl
        currentRemoteAlias = null
        // Set before SetAVTransportURI is sent, because the echoing NOTIFY can arrive before the
        // SOAP call returns.
        pendingExpectedUri = track.resourceUrl
        lastSeenPosition = Duration.ZERO
        // Reset the position and take the track's own duration right away, so
        // the previous track's duration isn't shown until the renderer reports.
        val hintDur = track.duration?.takeIf { it > Duration.ZERO } ?: Duration.ZERO
        _state.update { it.copy(position = Duration.ZERO, duration = hintDur) }
        publishQueueState()
        invokeAvtAction(
            "SetAVTransportURI",
            mapOf("CurrentURI" to track.resourceUrl, "CurrentURIMetaData" to didl),
        )
        if (autoplay) play()
        publishQueueState()
        // Runs after queueIndex is updated, so nextAutoIndex is computed from the newly sent
        // track.
        preloadNextIfAny()
        return true
    }

    /**
     * Points `SetNextAVTransportURI` at the upcoming remote-playable item
     * (per repeat mode and queue index) so the renderer can hand off when the
     * current track ends. Clears the slot when there is no such item or
     * repeat-one is on.
     */
    internal suspend fun preloadNextIfAny() {
        // A repeat-one index is dropped here, and so is a next item that is local-only. In both
        // cases the slot is cleared instead of filled. When the renderer then stops,
        // onRemoteStopped calls sendTrackAt, which walks past the local-only items.
        val nextTrack = nextAutoIndex()
            ?.takeIf { _state.value.repeatMode != RepeatMode.ONE }
            ?.let { queue.getOrNull(it) }
            ?.takeIf(::isRemotePlayable)
        if (nextTrack == null) {
            invokeAvtAction("SetNextAVTransportURI", mapOf("NextURI" to "", "NextURIMetaData" to ""))
            return
        }
        val didl = DidlLiteCodec.encodeTrack(nextTrack)
        invokeAvtAction(
            "SetNextAVTransportURI",
            mapOf("NextURI" to nextTrack.resourceUrl, "NextURIMetaData" to didl),
        )
    }

    /** Update _state.current/queue/queueIndex from the local mutable queue. */
    internal fun publishQueueState() {
        val snapshot = queue.toList()
        // When queueIndex is outside the queue, current keeps its previous value instead of
        // becoming null.
        _state.value = _state.value.copy(
            current = queue.getOrNull(queueIndex) ?: _state.value.current,
            queue = snapshot,
            queueIndex = queueIndex,
        )
    }

    /**
     * The renderer's `CurrentTrackURI` just changed — usually because the
     * NEXT URI we pre-loaded has become the playing track. Match it against
     * our queue and advance; if it matches nothing, another controller took
     * over and the queue is dropped.
     */
    private suspend fun handleCurrentTrackUriChange(newUri: String) {
        // Blank and placeholder URIs carry no track identity and are ignored.
        if (newUri.isBlank() || newUri == "about:blank" || newUri == "NOT_IMPLEMENTED") return

        // Echo of our own send.
        if (pendingExpectedUri == newUri) {
            pendingExpectedUri = null
            return
        }
        if (newUri == (queue.getOrNull(queueIndex)?.resourceUrl)) return
        if (newUri == currentRemoteAlias) return
        if (newUri == previousRemoteUri) return
        if (newUri == previousRemoteAlias) return

        // An unknown URI shortly after a send is taken as the renderer's
        // rewritten form of the track we just sent.
        if (pendingExpectedUri != null && System.currentTimeMillis() - lastTrackSentAt < SEND_GRACE_MS) {
            log("Renderer reports a rewritten URI for the track just sent; treating it as that track")
            currentRemoteAlias = newUri
            pendingExpectedUri = null
            return
        }

        // Prefer the expected next item, else any matching queue position.
        val nextIdx = nextAutoIndex()
        val matchedIdx = when {
            // Prefer the expected next index over the first match, so a URI that appears more than
            // once in the queue resolves to the occurrence that follows the current track. With
            // queue [A, B, A] at index 1, a change to A's URI selects index 2, not 0.
            nextIdx != null && queue[nextIdx].resourceUrl == newUri -> nextIdx
            else -> queue.indexOfFirst { it.resourceUrl == newUri }
        }
        if (matchedIdx >= 0) {
            queueIndex = matchedIdx
            previousRemoteUri = currentRemoteUri
            previousRemoteAlias = currentRemoteAlias
            currentRemoteUri = newUri
            currentRemoteAlias = null
            pendingExpectedUri = null
            lastTrackSentAt = System.currentTimeMillis()
            lastSeenPosition = Duration.ZERO
            val hintDur = queue[matchedIdx].duration?.takeIf { it > Duration.ZERO } ?: Duration.ZERO
            _state.update { it.copy(position = Duration.ZERO, duration = hintDur) }
            publishQueueState()
            preloadNextIfAny()
        } else if (queue.isNotEmpty()) {
            log("CurrentTrackURI doesn't match our queue; another controller took over — releasing the queue")
            queue.clear()
            queueIndex = -1
            preShuffleOrder = null
            currentRemoteUri = null
            currentRemoteAlias = null
            publishQueueState()
        }
    }

    /** Index the renderer should move to when the current track ends. */
    private fun nextAutoIndex(): Int? {
        if (queue.isEmpty()) return null
        if (queueIndex !in queue.indices) return null
        return when {
            // Under repeat-one the current index is returned. preloadNextIfAny filters it out, but
            // onRemoteStopped can still resend the current track.
            _state.value.repeatMode == RepeatMode.ONE -> queueIndex
            queueIndex < queue.lastIndex -> queueIndex + 1
            _state.value.repeatMode == RepeatMode.ALL -> 0
            else -> null
        }
    }

    /**
     * The renderer reported a fresh STOPPED. Ignored when the user stopped
     * playback or a track was sent within [SEND_GRACE_MS]. If the position
     * last seen was within [END_OF_TRACK_SLACK] of the duration and there is
     * a next item, auto-advance to it; otherwise treat the stop as final.
     */
    private suspend fun onRemoteStopped() {
        if (userRequestedStop) return
        if (System.currentTimeMillis() - lastTrackSentAt <= SEND_GRACE_MS) return

        val dur = _state.value.duration
        // Worked example: with a duration of 3:30 and a last seen position of 3:28, the gap is 2
        // s, which is at most 3 s, so the track counts as finished. A zero duration never counts
        // as finished.
        val reachedEnd = dur > Duration.ZERO && dur - lastSeenPosition <= END_OF_TRACK_SLACK
        val nextIdx = nextAutoIndex()
        if (reachedEnd && nextIdx != null) {
            log("Our track ended — sending queue index $nextIdx")
            sendTrackAt(nextIdx, autoplay = true)
        } else {
            // No next item, no duration to judge from, or a mid-track stop:
            // don't auto-advance, and treat later stops as user-driven.
            userRequestedStop = true
        }
    }

    // ---------- setRepeatMode / setShuffle ----------

    /** `SetPlayMode` aligns the renderer with our chosen mode. */
    override suspend fun setRepeatMode(mode: RepeatMode): Unit = withContext(queueCtx) {
        _state.update { it.copy(repeatMode = mode) }
        // remotePlayMode reads _state, so the repeat mode must be updated before this call.
        invokeAvtAction("SetPlayMode", mapOf("NewPlayMode" to remotePlayMode()))
        // A repeat-mode flip changes "next" semantics (e.g. last track of a
        // queue without repeat has no next; under ALL it has track 0).
        if (queue.isNotEmpty()) preloadNextIfAny()
    }

    /**
     * Shuffle the queue's tail after the current track in place and publish
     * the new order. Turning shuffle off restores the `preShuffleOrder`
     * snapshot (see [restoreOrder]); the renderer's play mode follows.
     */
    override suspend fun setShuffle(enabled: Boolean): Unit = withContext(queueCtx) { applyShuffleMode(enabled) }

    /** Shuffles the items after the current one; needs at least two of them. */
    internal fun shuffleTailAfterCurrent() {
        // A queueIndex of -1 gives from = 0, so the whole queue is shuffled. With size 5 and index
        // 1, from is 2 and three items are shuffled.
        val from = (queueIndex + 1).coerceIn(0, queue.size)
        if (queue.size - from < 2) return
        // shuffled() returns a new list. That copy matters because the subList view is emptied by
        // the removals below.
        val tail = queue.subList(from, queue.size).shuffled()
        while (queue.size > from) queue.removeAt(queue.lastIndex)
        queue.addAll(tail)
    }

    /**
     * Rebuilds the queue in [order]; items added since the snapshot are kept
     * at the end. The current item keeps being the current one.
     */
    internal fun restoreOrder(order: List<DidlItem.Track>) {
        val current = queue.getOrNull(queueIndex)
        val remaining = queue.toMutableList()
        val restored = ArrayList<DidlItem.Track>(queue.size)
        for (t in order) {
            // Matching is by identity, so equal but distinct track objects stay separate. removeAt
            // lets each duplicate be claimed only once.
            val i = remaining.indexOfFirst { it === t }
            if (i >= 0) restored.add(remaining.removeAt(i))
        }
        restored.addAll(remaining)
        queue.clear()
        queue.addAll(restored)
        if (current != null) {
            // If the current item is no longer in the queue, the index falls back to 0.
            queueIndex = queue.indexOfFirst { it === current }.coerceAtLeast(0)
        }
    }

    internal fun remotePlayMode(): String {
        val s = _state.value
        // Shuffle takes precedence over repeat. RepeatMode.ALL is sent as NORMAL, and the wrap to
        // track 0 comes from preloadNextIfAny pre-loading index 0.
        return if (s.shuffleEnabled) "SHUFFLE" else if (s.repeatMode == RepeatMode.ONE) "REPEAT_ONE" else "NORMAL"
    }

    // ======================================================================
    // Initial state pulls
    // ======================================================================

    private suspend fun pullInitialAvtState(device: RemoteDevice) {
        val transport = invokeAvtAction(device, "GetTransportInfo", emptyMap()) ?: return
        val state = transport["CurrentTransportState"] ?: return
        val media = invokeAvtAction(device, "GetMediaInfo", emptyMap())
        val mediaUri = media?.get("CurrentURI").orEmpty()
        val mediaDuration = media?.get("MediaDuration").orEmpty()
        val didl = media?.get("CurrentURIMetaData").orEmpty()
        val currentTrack = DidlLiteCodec.decodeFirstTrack(didl, mediaUri, false)
        _state.update { s ->
            // Don't clobber our local view of current while our queue is
            // authoritative. Keep the existing s.current.
            val newCurrent = if (queue.isEmpty()) (currentTrack ?: s.current) else s.current
            s.copy(
                current = newCurrent,
                isPlaying = state == "PLAYING",
                isBuffering = state == "TRANSITIONING",
                isStopped = state == "STOPPED" || state == "NO_MEDIA_PRESENT",
                duration = if (queue.isEmpty()) parseHmsToDuration(mediaDuration) ?: Duration.ZERO else s.duration,
            )
        }
    }

    private suspend fun pullInitialVolume(device: RemoteDevice) {
        val out = invokeRcAction(device, "GetVolume", mapOf("Channel" to "Master")) ?: return
        val pct = out["CurrentVolume"]?.toIntOrNull() ?: return
        _state.update { it.copy(volumePercent = pct.coerceIn(0, 100)) }
    }

    // ======================================================================
    // Subscription → state parsing
    // ======================================================================

    /** Applies an AVTransport LastChange and reacts to track changes and fresh stops. */
    internal suspend fun onAvtLastChange(xml: String) {
        // Captured before parsing so that only a transition into STOPPED counts. A LastChange that
        // repeats STOPPED does not call onRemoteStopped again.
        val wasStopped = _state.value.isStopped
        val uri = parseAvtLastChange(xml)
        // The URI is handled before the stop check on purpose. A matched track change stamps
        // lastTrackSentAt, so a STOPPED arriving in the same event falls inside SEND_GRACE_MS and
        // is not taken as the end of the queue.
        if (uri != null) handleCurrentTrackUriChange(uri)
        if (_state.value.isStopped && !wasStopped) onRemoteStopped()
    }

    /**
     * Applies the values of an AVTransport `LastChange` to the state and
     * returns the non-blank `CurrentTrackURI` it carries, if any.
     */
    private fun parseAvtLastChange(xml: String): String? {
        var dispatchUri: String? = null
        try {
            val event = avtParser.parse(xml)
            val unit = event?.instanceIDs?.firstOrNull() ?: return null
            val values = unit.values ?: return null
            // Changes accumulate in a local copy and are written once at the end of the loop.
            // Observers therefore see one emission per event, and nothing from a parse that throws
            // partway through.
            var s = _state.value
            for (v in values) {
                when (v) {
                    is AVTransportVariable.TransportState -> {
                        val ts = v.value
                        if (ts == TransportState.PLAYING && !s.isPlaying) userRequestedStop = false
                        s = s.copy(
                            isPlaying = ts == TransportState.PLAYING,
                            isBuffering = ts == TransportState.TRANSITIONING,
                            isStopped = ts == TransportState.STOPPED || ts == TransportState.NO_MEDIA_PRESENT,
                        )
                    }
                    is AVTransportVariable.CurrentTrackMetaData -> {
                        // Local queue is authoritative — only take the
                        // renderer's metadata while we have no queue.
                        if (queue.isEmpty()) {
                            val track = DidlLiteCodec.decodeFirstTrack(v.value, s.current?.resourceUrl.orEmpty(), false)
                            if (track != null) s = s.copy(current = track)
                        }
                    }
                    is AVTransportVariable.CurrentTrackDuration -> {
                        parseHmsToDuration(v.value)?.let { s = s.copy(duration = it) }
                    }
                    is AVTransportVariable.CurrentTrackURI -> {
                        val newUri = v.value?.toString()?.takeIf { it.isNotBlank() }
                        if (newUri != null) dispatchUri = newUri
                    }
                    else -> {}
                }
            }
            _state.value = s
        } catch (t: Throwable) {
            // Any partial state from the failed parse is discarded, and the fallback re-reads the
            // raw XML from scratch.
            log("parseAvtLastChange threw: ${t.message} — attempting regex fallback")
            dispatchUri = runCatching { parseAvtLastChangeFallback(xml) }
                .onFailure { log("regex fallback also failed: ${it.message}") }
                .getOrNull()
        }
        return dispatchUri
    }

    /**
     * Regex-based parse used when jupnp's [AVTransportLastChangeParser]
     * throws. Covers only the values the queue and the UI need.
     */
    private fun parseAvtLastChangeFallback(xml: String): String? {
        // The regexes accept an optional namespace prefix, as in <avt:TransportState
        // val="PLAYING"/>. Only the metadata pattern accepts an empty val.
        val tsRx = Regex("""<(?:[\w-]+:)?TransportState[^>]*\bval="([^"]+)"""")
        val durRx = Regex("""<(?:[\w-]+:)?CurrentTrackDuration[^>]*\bval="([^"]+)"""")
        val metaRx = Regex("""<(?:[\w-]+:)?CurrentTrackMetaData[^>]*\bval="([^"]*)"""")
        val uriRx = Regex("""<(?:[\w-]+:)?CurrentTrackURI[^>]*\bval="([^"]+)"""")

        var s = _state.value
        var dispatchUri: String? = null

        tsRx.find(xml)?.groupValues?.getOrNull(1)?.let { ts ->
            if (ts == "PLAYING" && !s.isPlaying) userRequestedStop = false
            s = s.copy(
                isPlaying = ts == "PLAYING",
                isBuffering = ts == "TRANSITIONING",
                isStopped = ts == "STOPPED" || ts == "NO_MEDIA_PRESENT",
            )
        }
        durRx.find(xml)?.groupValues?.getOrNull(1)?.let { hms -> parseHmsToDuration(hms)?.let { s = s.copy(duration = it) } }
        if (queue.isEmpty()) {
            metaRx.find(xml)?.groupValues?.getOrNull(1)?.let { attr ->
                val decoded = decodeHtmlEntities(attr)
                val track = DidlLiteCodec.decodeFirstTrack(decoded, s.current?.resourceUrl.orEmpty(), false)
                if (track != null) s = s.copy(current = track)
            }
        }
        uriRx.find(xml)?.groupValues?.getOrNull(1)?.let { uri ->
            uri.takeIf { it.isNotBlank() }?.also { dispatchUri = it }
        }
        _state.value = s
        return dispatchUri
    }

    /** Minimal HTML-entity decoder for escaped DIDL-Lite metadata. */
    private fun decodeHtmlEntities(s: String): String = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    internal fun parseRcLastChange(xml: String) {
        try {
            val event = rcParser.parse(xml) ?: return
            val unit = event.instanceIDs?.firstOrNull() ?: return
            val values = unit.values ?: return
            var s = _state.value
            for (v in values) {
                when (v) {
                    is RenderingControlVariable.Volume -> {
                        val cv = v.value
                        // Only the Master channel is applied, clamped to 0..100 like the locally
                        // set volume.
                        if (cv?.channel == Channel.Master) cv.volume?.let { s = s.copy(volumePercent = it.coerceIn(0, 100)) }
                    }
                    is RenderingControlVariable.Mute -> { /* not surfaced */ }
                    else -> {}
                }
            }
            _state.value = s
        } catch (t: Throwable) {
            log("parseRcLastChange threw: ${t.message}")
        }
    }

    // ======================================================================
    // Position poller (1 s while playing, 10 s otherwise)
    // ======================================================================

    private fun startPositionPoller() {
        positionPollerJob?.cancel()
        // The poller runs on queueCtx, so its track-change handling and stop handling never
        // interleave with load, next or other queue edits.
        positionPollerJob = scope.launch(queueCtx) {
            while (true) {
                val device = findRemoteDevice()
                if (device != null) {
                    catching("GetTransportInfo") {
                        val map = invokeAvtAction(device, "GetTransportInfo", emptyMap())
                        val ts = map?.get("CurrentTransportState")
                        if (!ts.isNullOrBlank()) {
                            val wasStopped = _state.value.isStopped
                            val nowStopped = ts == "STOPPED" || ts == "NO_MEDIA_PRESENT"
                            // A move to PLAYING re-enables auto-advance after a user stop or a
                            // final stop.
                            if (ts == "PLAYING" && !_state.value.isPlaying) userRequestedStop = false
                            _state.update {
                                it.copy(
                                    isPlaying = ts == "PLAYING",
                                    isBuffering = ts == "TRANSITIONING",
                                    isStopped = nowStopped,
                                )
                            }
                            // Only a fresh stop is news; the poll keeps
                            // reporting STOPPED for as long as it lasts.
                            if (nowStopped && !wasStopped) onRemoteStopped()
                        }
                    }
                    // Position is only polled while playing. lastSeenPosition therefore keeps the
                    // last value seen before a stop, and onRemoteStopped judges the end of the
                    // track from it.
                    if (_state.value.isPlaying) {
                        catching("GetPositionInfo") {
                            val out = invokeAvtAction(device, "GetPositionInfo", emptyMap())

                            // Only react to a TrackURI that is one of our own
                            // queue items; anything else would release the queue.
                            out?.get("TrackURI")
                                ?.takeIf { it.isNotBlank() && queue.any { q -> q.resourceUrl == it } }
                                ?.let { handleCurrentTrackUriChange(it) }

                            parseHmsToDuration(out?.get("RelTime"))?.let { pos ->
                                _state.update { it.copy(position = pos) }
                                lastSeenPosition = pos
                            }

                            // The renderer's TrackDuration is used only when neither the track
                            // hint nor a LastChange supplied a duration.
                            if (_state.value.duration == Duration.ZERO) {
                                parseHmsToDuration(out?.get("TrackDuration"))?.let { dur ->
                                    _state.update { it.copy(duration = dur) }
                                }
                            }
                        }
                    }
                }
                // Polls every second while playing and every ten seconds otherwise.
                delay(if (_state.value.isPlaying) 1_000L else 10_000L)
            }
        }
    }

    // ======================================================================
    // SOAP helpers
    // ======================================================================

    /**
     * Invokes an AVTransport action. Returns the output map, or null when
     * the device, the service, the action or the ControlPoint is missing, or
     * the action failed.
     */
    internal suspend fun invokeAvtAction(actionName: String, args: Map<String, String> = emptyMap()): Map<String, String>? {
        val device = findRemoteDevice() ?: return null
        return invokeAvtAction(device, actionName, args)
    }

    private suspend fun invokeAvtAction(device: RemoteDevice, actionName: String, args: Map<String, String>): Map<String, String>? {
        val svc = device.findAvtService() ?: return null
        return invokeOnService(svc, actionName, args)
    }

    private suspend fun invokeRcAction(actionName: String, args: Map<String, String> = emptyMap()): Map<String, String>? {
        val device = findRemoteDevice() ?: return null
        return invokeRcAction(device, actionName, args)
    }

    private suspend fun invokeRcAction(device: RemoteDevice, actionName: String, args: Map<String, String>): Map<String, String>? {
        val svc = device.findRcService() ?: return null
        return invokeOnService(svc, actionName, args)
    }

    private suspend fun invokeOnService(svc: RemoteService, actionName: String, args: Map<String, String>): Map<String, String>? {
        val action = svc.getAction(actionName)
        if (action == null) {
            log("Service has no '$actionName' action")
            return null
        }
        val controlPoint = holder.controlPoint ?: return null
        // The coroutine suspends until jupnp calls success or failure. If the coroutine is
        // cancelled first, the later resume is ignored.
        return suspendCancellableCoroutine { cont ->
            val invocation = ActionInvocation(action)
            // AVTransport and RenderingControl actions take an InstanceID.
            runCatching { invocation.setInput("InstanceID", "0") }
            args.forEach { (k, v) -> runCatching { invocation.setInput(k, v) } }
            controlPoint.execute(InvokeOnServiceCallback(invocation, this, cont, actionName))
        }
    }

    /**
     * Output arguments with a null value map to an empty string.
     */
    internal fun ActionInvocation<*>.toOutputMap(): Map<String, String> =
        output.orEmpty().associate { it.argument.name to (it.value?.toString() ?: "") }

    // ======================================================================
    // Helpers
    // ======================================================================

    private fun findRemoteDevice(): RemoteDevice? = holder.findDevice(target.udn)

    /**
     * Looks up version 1 of the service type. The safe cast yields null when the service is not a
     * RemoteService.
     */
    private fun RemoteDevice.findAvtService(): RemoteService? =
        findService(UDAServiceType("AVTransport", 1)) as? RemoteService

    private fun RemoteDevice.findRcService(): RemoteService? =
        findService(UDAServiceType("RenderingControl", 1)) as? RemoteService

    /** UPnP time uses `H:MM:SS.mmm`. */
    private fun formatDurationAsUpnpClock(duration: Duration): String {
        // Negative durations are clamped to zero. Example: 3,723,045 ms is formatted as
        // "1:02:03.045".
        val totalMs = duration.inWholeMilliseconds.coerceAtLeast(0)
        val h = totalMs / 3_600_000
        val m = totalMs % 3_600_000 / 60_000
        val s = totalMs % 60_000 / 1_000
        val ms = totalMs % 1_000
        return "%d:%02d:%02d.%03d".format(h, m, s, ms)
    }

    /** Parses UPnP `H:MM:SS[.fraction]`; null for blank, `NOT_IMPLEMENTED` or malformed input. */
    private fun parseHmsToDuration(clock: String?): Duration? {
        if (clock.isNullOrBlank() || clock == "NOT_IMPLEMENTED") return null
        val parts = clock.split(":")
        if (parts.size != 3) return null
        val h = parts[0].toLongOrNull() ?: return null
        val m = parts[1].toLongOrNull() ?: return null
        val s = parts[2].toDoubleOrNull() ?: return null
        // Fractional seconds are truncated to milliseconds. Example: "0:03:25.5" gives 205,500 ms.
        val ms = ((h * 3600 + m * 60) * 1000 + (s * 1000).toLong())
        return ms.toDuration(DurationUnit.MILLISECONDS)
    }

    /** Runs [block], logging and swallowing exceptions except cancellation. */
    private inline fun <T> catching(what: String, block: () -> T): T? {
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("$what failed: ${e.message}")
            null
        }
    }

    internal fun log(msg: String) {
        println("[RemoteUpnpRenderer/${target.friendlyName}] $msg")
    }

    private companion object {
        // Within this time after a send, stop events and unknown track URIs
        // are attributed to that send — see [onRemoteStopped] and
        // [handleCurrentTrackUriChange].
        const val SEND_GRACE_MS = 5_000L

        // "Ran off the end of our track": the last seen position is within
        // this margin of the reported duration.
        val END_OF_TRACK_SLACK = 3.toDuration(DurationUnit.SECONDS)
    }
}
