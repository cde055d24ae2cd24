package dev.stave.cast

import dev.stave.domain.model.DidlItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import su.litvak.chromecast.api.v2.ChromeCast
import su.litvak.chromecast.api.v2.ChromeCasts
import su.litvak.chromecast.api.v2.ChromeCastsListener
import su.litvak.chromecast.api.v2.MediaStatus

/**
 * Live Cast integration backed by the ChromeCasts discovery of the
 * chromecast-api v2 library. Publishes [devices] / [session] / [isCasting]
 * state flows.
 */
class CastIntegration {

    val available: Boolean = true

    private val streamProxy = CastStreamProxy()
    /**
     * Every call into the Cast library runs here, one at a time: the library writes a frame in two
     * parts, so concurrent calls corrupt the stream, and commands must reach the device in order.
     */
    internal val libraryDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val scope = CoroutineScope(SupervisorJob() + libraryDispatcher)

    private val _devices = MutableStateFlow<List<CastDevice>>(emptyList())
    val devices: StateFlow<List<CastDevice>> = _devices.asStateFlow()

    private val _session = MutableStateFlow<CastSession?>(null)
    val session: StateFlow<CastSession?> = _session.asStateFlow()

    private val _isCasting = MutableStateFlow(false)
    val isCasting: StateFlow<Boolean> = _isCasting.asStateFlow()

    private val _castingToGroup = MutableStateFlow(false)
    val castingToGroup: StateFlow<Boolean> = _castingToGroup.asStateFlow()

    private val _diagnostic = MutableStateFlow(DiagnosticState())
    val diagnostic: StateFlow<DiagnosticState> = _diagnostic.asStateFlow()

    /**
     * True while casting is waiting for the last-selected Cast device
     * to come back online.
     */
    private val _isReconnecting = MutableStateFlow(false)
    val isReconnecting: StateFlow<Boolean> = _isReconnecting.asStateFlow()

    /** User's explicit cast destination intent. Preserved across service
     *  removals so casting can resume automatically when the device comes
     *  back online. Null when the user is local or disconnected
     *  deliberately. */
    @Volatile private var desiredDeviceId: String? = null

    private val discoveryListener = object : ChromeCastsListener {
        override fun newChromeCastDiscovered(cc: ChromeCast) {
            refreshDevices()
            // Passive auto-reconnect: if this is the specific device the
            // user picked, jump to it the moment it reappears.
            // selectDevice launches on our scope, not the caller thread.
            val desired = desiredDeviceId
            // Only reconnects when no session exists, so a device reappearing never replaces a
            // live session to another device.
            if (desired != null && cc.name == desired && _session.value == null) {
                System.err.println("[MidebexCast] desired device $desired reappeared — auto-reconnecting")
                _isReconnecting.value = false
                selectDevice(desired)
            }
        }
        override fun chromeCastRemoved(cc: ChromeCast) {
            refreshDevices()
            // If the active session was to this device, flip state to
            // "not casting" without talking to the device that just
            // disappeared. Passive auto-reconnect fires when the device
            // reappears.
            val current = _session.value
            // Session ids come from cc.name when present, so this matches the removed device by
            // the same key.
            if (current?.deviceId == cc.name) {
                System.err.println("[MidebexCast] active device ${cc.name} dropped from network — marking session suspended, will reconnect when it returns")
                _session.value = null
                _isCasting.value = false
                // Only start the active reconnect loop if the user had
                // explicitly selected this device.
                if (desiredDeviceId == cc.name) {
                    _isReconnecting.value = true
                    startReconnectLoop()
                }
            }
        }
    }

    init {
        ChromeCasts.registerListener(discoveryListener)
        // A discovery failure is only logged, so construction still succeeds with the listener
        // registered and an empty list.
        runCatching { ChromeCasts.startDiscovery() }
            .onFailure { System.err.println("[MidebexCast] startDiscovery failed: ${it.message}") }
        refreshDevices()
    }

    /**
     * Active reconnect loop: runs while [desiredDeviceId] is set but no
     * session exists. Every [RECONNECT_RETRY_INTERVAL_MS] it looks the
     * device up in the library's [ChromeCasts] list and retries
     * [selectDevice] when it is found; every [RECONNECT_RESCAN_EVERY]
     * attempts it restarts discovery first. Exits when:
     *   - the user explicitly disconnects ([disconnect] nulls [desiredDeviceId])
     *   - the loop has been running for more than [RECONNECT_GIVE_UP_MS]
     *   - a session came back via another path (auto-reconnect callback)
     *
     * Holds a single [reconnectJob] so re-entry while already running
     * is a no-op instead of spawning duplicates.
     */
    private var reconnectJob: Job? = null
    private fun startReconnectLoop() {
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            val startedAt = System.currentTimeMillis()
            var attempt = 0
            while (isActive) {
                val desired = desiredDeviceId
                if (desired == null || _session.value != null) return@launch
                delay(RECONNECT_RETRY_INTERVAL_MS)
                val stillDesired = desiredDeviceId
                // Re-read after the delay: a disconnect, releaseControl or successful connect
                // during the 1.5 s sleep must stop the loop before it touches the device again.
                if (stillDesired == null || _session.value != null) return@launch
                // Rough budget: each pass waits 1.5 s, and every third pass adds 2.3 s of rescan.
                // Attempts land near 1.5, 3.0, 4.5 (rescan, to 6.8), 8.3, 9.8 and 11.3 (rescan, to
                // 13.6) s, and the check at 15.1 s exits. That gives about six lookups and two
                // rescans.
                if (System.currentTimeMillis() - startedAt > RECONNECT_GIVE_UP_MS) {
                    System.err.println("[MidebexCast] reconnect loop: device $stillDesired still gone after ${RECONNECT_GIVE_UP_MS / 1000}s — exiting casting state (passive auto-reconnect stays armed)")
                    _isReconnecting.value = false
                    return@launch
                }
                attempt++
                // Every RECONNECT_RESCAN_EVERY iterations restart
                // discovery from scratch (stop, then start again).
                if (attempt % RECONNECT_RESCAN_EVERY == 0) {
                    System.err.println("[MidebexCast] reconnect loop attempt $attempt: kicking jmDNS discovery to flush stale mDNS cache")
                    runCatching { ChromeCasts.stopDiscovery() }
                    delay(300L)
                    runCatching { ChromeCasts.startDiscovery() }
                    // Give discovery a couple of seconds to repopulate
                    // before refreshing the device snapshot.
                    delay(2_000L)
                    refreshDevices()
                }
                // Direct lookup in the library's cached list.
                val cc = ChromeCasts.get().firstOrNull { it.name == stillDesired }
                if (cc != null) {
                    System.err.println("[MidebexCast] reconnect loop: device $stillDesired is visible again on attempt $attempt — retrying selectDevice")
                    // selectDevice only launches a coroutine and returns, so the loop does not
                    // wait for the connect. The next pass sees its outcome through the session
                    // check after the delay. A failing connect calls startReconnectLoop, which is
                    // a no-op while this job is still active.
                    selectDevice(stillDesired)
                }
            }
        }
    }

    /**
     * Rebuild [_devices] from the library's current discovered set and
     * update [diagnostic]. Called by the discovery listener on every
     * add/remove event.
     */
    private fun refreshDevices() {
        val rawDevices = try {
            ChromeCasts.get().toList()
        } catch (_: Throwable) { emptyList() }
        val mapped = rawDevices.mapNotNull { cc ->
            val id = cc.name ?: cc.address ?: return@mapNotNull null
            CastDevice(
                id = id,
                friendlyName = displayName(cc),
                isGroup = isGroupHeuristic(cc),
                backing = cc,
            )
        }
        _devices.value = mapped
        // The positional arguments map onto the first four parameters of DiagnosticState in order.
        // Reordering its fields silently changes what these values mean. At most six friendly
        // names are kept.
        _diagnostic.value = _diagnostic.value.copy(
            rawDevices.size,
            mapped.size,
            _diagnostic.value.tick + 1,
            mapped.take(6).map { it.friendlyName },
        )
    }

    private fun displayName(cc: ChromeCast): String {
        // A blank title falls back to the address, then to a fixed label.
        val title = cc.title?.trim().orEmpty()
        if (title.isNotEmpty()) return title
        return cc.address ?: "Cast device"
    }

    private fun isGroupHeuristic(cc: ChromeCast): Boolean {
        val model = cc.model.orEmpty().lowercase()
        // Any model string containing "group" in any letter case counts as a group.
        return "group" in model
    }

    fun selectDevice(deviceId: String) {
        // Remember the user's explicit destination so we can auto-
        // reconnect when the device comes back. Cleared on
        // disconnect() / releaseControl().
        desiredDeviceId = deviceId
        scope.launch {
            val cc = ChromeCasts.get().firstOrNull { it.name == deviceId }
            if (cc == null) {
                System.err.println("[MidebexCast] selectDevice: no device with id=$deviceId")
                // Enter reconnecting state; the loop retries once the
                // device is back.
                _isReconnecting.value = true
                startReconnectLoop()
                return@launch
            }
            // Zombie-session cleanup: if the flags say we're casting but
            // the backing connection is no longer connected, clear the
            // session state before connecting again.
            val stale = _session.value
            if (stale != null && _isCasting.value) {
                // A throwing isConnected counts as a dead connection.
                val stillAlive = runCatching { stale.backing.isConnected }.getOrDefault(false)
                if (!stillAlive) {
                    System.err.println("[MidebexCast] selectDevice: session to ${stale.friendlyName} is a zombie (flags say casting, socket says dead) — resetting state before connecting")
                    _session.value = null
                    _isCasting.value = false
                    // keep _isReconnecting as-is; this attempt owns it
                }
            }
            // Already casting to this device over a live connection:
            // nothing to do.
            val currentSession = _session.value
            if (currentSession != null
                && currentSession.deviceId == deviceId
                && _isCasting.value
            ) {
                val stillAlive = runCatching { currentSession.backing.isConnected }.getOrDefault(false)
                if (stillAlive) {
                    // Already good — clear any lingering reconnecting
                    // flag and return without touching the socket.
                    _isReconnecting.value = false
                    return@launch
                }
            }
            // Session to a different device — tear it down before
            // building a fresh one.
            if (currentSession != null && currentSession.deviceId != deviceId) {
                runCatching { currentSession.backing.stopApp() }
                runCatching { currentSession.backing.disconnect() }
                // compareAndSet clears the flags only if no other coroutine has installed a newer
                // session during the blocking stopApp/disconnect calls.
                if (_session.compareAndSet(currentSession, null)) {
                    _isCasting.value = false
                    _castingToGroup.value = false
                }
            }
            try {
                // Reuses an already open connection; connect is only attempted when the device
                // reports it is not connected.
                if (!cc.isConnected) cc.connect()
                cc.launchApp(DEFAULT_MEDIA_RECEIVER_APP_ID)
                // A disconnect() while this connect blocked withdrew the device: leave it again.
                if (desiredDeviceId != deviceId) {
                    runCatching { cc.stopApp() }
                    runCatching { cc.disconnect() }
                    return@launch
                }
                _session.value = CastSession(
                    deviceId = cc.name ?: deviceId,
                    friendlyName = displayName(cc),
                    isGroup = isGroupHeuristic(cc),
                    backing = cc,
                )
                _castingToGroup.value = isGroupHeuristic(cc)
                _isCasting.value = true
                // Successful connect — clear the reconnecting flag
                // and kill the retry loop if it's still running.
                _isReconnecting.value = false
                // This coroutine is separate from reconnectJob, so cancelling the loop here does
                // not abort the connect that just succeeded, even when the loop itself triggered
                // it.
                reconnectJob?.cancel()
                reconnectJob = null
            } catch (e: Exception) {
                System.err.println("[MidebexCast] connect failed: ${e.message}")
                _session.value = null
                _isCasting.value = false
                // Keep reconnecting only while this device is still the
                // user's desired destination.
                _isReconnecting.value = desiredDeviceId == deviceId
                if (_isReconnecting.value) {
                    startReconnectLoop()
                }
            }
        }
    }

    fun disconnect() {
        // User-initiated disconnect — cancel any in-flight reconnect
        // loop so we don't immediately re-connect to the device they
        // just explicitly walked away from.
        desiredDeviceId = null
        _isReconnecting.value = false
        reconnectJob?.cancel()
        reconnectJob = null
        scope.launch {
            val current = _session.value ?: return@launch
            runCatching { current.backing.stopApp() }
            runCatching { current.backing.disconnect() }
            // Same guard as in selectDevice. If a new session appeared meanwhile, its flags and
            // the stream proxy are left alone.
            if (_session.compareAndSet(current, null)) {
                _isCasting.value = false
                _castingToGroup.value = false
                streamProxy.stop()
            }
        }
    }

    /**
     * Stop actively managing the current cast session without
     * tearing it down:
     *
     *   - The device keeps playing whatever was loaded.
     *   - [desiredDeviceId] is cleared so the reconnect logic doesn't
     *     grab the cast back the next time the device is seen.
     *   - [selectDevice] is the explicit way to pick the device up
     *     again.
     *   - [disconnect] is still available for tearing down the
     *     session entirely.
     */
    fun releaseControl() {
        // The reconnect job is not cancelled here. It exits on its next check because
        // desiredDeviceId is null, and the session and its flags are left untouched.
        desiredDeviceId = null
        _isReconnecting.value = false
    }

    /** Wait up to SESSION_WAIT_TIMEOUT_MS for a session before dropping the request. */
    private suspend fun ensureSession(): CastSession? =
        _session.value ?: withTimeoutOrNull(SESSION_WAIT_TIMEOUT_MS) {
            // Returns the current session without suspending. Otherwise waits up to 5 s for any
            // non-null session, and returns null on timeout.
            _session.first { it != null }
        }

    fun load(track: DidlItem.Track) {
        scope.launch {
            val currentSession = ensureSession() ?: run {
                System.err.println("[MidebexCast] load: no session within timeout")
                return@launch
            }
            val cc = currentSession.backing
            val effectiveUrl = if (_castingToGroup.value) {
                // Group targets get the proxied URL; if proxyUrl returns null, the original
                // resource URL is used directly.
                streamProxy.proxyUrl(track.resourceUrl, cc.address) ?: track.resourceUrl
            } else {
                track.resourceUrl
            }
            try {
                // Tracks without a MIME type are sent as MPEG audio.
                val mime = track.mimeType ?: "audio/mpeg"
                cc.load(track.title, track.albumArtUri, effectiveUrl, mime)
                // Request the media status once right after loading;
                // a failure here is only logged.
                runCatching { cc.mediaStatus }
                    .onFailure { System.err.println("[MidebexCast] post-load getMediaStatus failed (media events may not fire): ${it.message}") }
            } catch (e: Exception) {
                System.err.println("[MidebexCast] load failed: ${e.message}")
            }
        }
    }

    fun play() {
        scope.launch {
            val currentSession = ensureSession() ?: return@launch
            runCatching { currentSession.backing.play() }
                .onFailure { System.err.println("[MidebexCast] play failed: ${it.message}") }
        }
    }

    fun pause() {
        scope.launch {
            val currentSession = ensureSession() ?: return@launch
            runCatching { currentSession.backing.pause() }
                .onFailure { System.err.println("[MidebexCast] pause failed: ${it.message}") }
        }
    }

    /**
     * Soft stop = pause + seek to 0, so a subsequent play() plays the
     * loaded track from the start.
     */
    fun stop() {
        scope.launch {
            val currentSession = ensureSession() ?: return@launch
            val cc = currentSession.backing
            // Small gap between pause and seek(0) so the two commands
            // don't hit the channel back-to-back.
            runCatching { cc.pause() }
                .onFailure { System.err.println("[MidebexCast] stop/pause: ${it.message}") }
            // pause and seek(0) are separate commands. The gap keeps them from reaching the device
            // back-to-back.
            delay(STOP_INTER_COMMAND_DELAY_MS)
            runCatching { cc.seek(0.0) }
                .onFailure { System.err.println("[MidebexCast] stop/seek: ${it.message}") }
        }
    }

    /**
     * The level is clamped to 0..1. Rapid calls collapse to the newest value, so at most one
     * SET_VOLUME goes out per 80 ms.
     */
    fun setVolume(level: Float) {
        // Fire-and-forget through the channel — no await, no scope
        // blocking. trySend on a conflated channel never fails.
        volumeRequests.trySend(level.coerceIn(0f, 1f))
    }

    fun seek(seconds: Double) {
        scope.launch {
            val currentSession = ensureSession() ?: return@launch
            runCatching { currentSession.backing.seek(seconds) }
                .onFailure { System.err.println("[MidebexCast] seek failed: ${it.message}") }
        }
    }

    /**
     * Issue a GET_STATUS probe. No-op if no active session. Failures are
     * logged to stderr, except the "No application is running" and
     * "invalid state" errors, which are ignored silently.
     */
    fun pollMediaStatus(onStatus: (MediaStatus) -> Unit) {
        scope.launch {
            val currentSession = _session.value ?: return@launch
            val status = runCatching { currentSession.backing.mediaStatus }
                .getOrElse {
                    // A null message becomes empty, contains nothing, and is therefore logged.
                    val msg = it.message.orEmpty()
                    // Known benign blip. Don't spam the log.
                    if (!msg.contains("No application is running") &&
                        !msg.contains("invalid state")
                    ) {
                        System.err.println("[MidebexCast] pollMediaStatus: ${it.message}")
                    }
                    null
                } ?: return@launch
            // The callback runs on the IO dispatcher, not the caller's thread.
            onStatus(status)
        }
    }

    fun release() {
        runCatching { ChromeCasts.unregisterListener(discoveryListener) }
        runCatching { ChromeCasts.stopDiscovery() }
        // Clear sticky-device intent so no dangling reconnect loop
        // tries to talk to the device after shutdown.
        desiredDeviceId = null
        _isReconnecting.value = false
        // Unlike disconnect, this tears the session down on the calling thread, so it blocks for
        // the stopApp and disconnect calls.
        val current = _session.value
        if (current != null) {
            runCatching { current.backing.stopApp() }
                .onFailure { System.err.println("[MidebexCast] shutdown stopApp: ${it.message}") }
            runCatching { current.backing.disconnect() }
                .onFailure { System.err.println("[MidebexCast] shutdown disconnect: ${it.message}") }
            _session.value = null
            _isCasting.value = false
            _castingToGroup.value = false
        }
        streamProxy.stop()
        // Cancelling the scope also ends the volume worker and any reconnect loop still running.
        runCatching { scope.cancel() }
    }

    /**
     * Stop discovery and start it fresh, then refresh the in-memory
     * device list.
     *
     * ## Timeline
     *
     *   t=0ms:    stopDiscovery()
     *   t=300ms:  startDiscovery()
     *   t=2800ms: refreshDevices() reads the rebuilt set
     */
    fun rescan() {
        scope.launch {
            System.err.println("[MidebexCast] rescan: stopping discovery (current snapshot size = ${_devices.value.size})")
            runCatching { ChromeCasts.stopDiscovery() }
                .onFailure { System.err.println("[MidebexCast] rescan stopDiscovery: ${it.message}") }
            // Small gap before discovery is started again.
            delay(300)
            runCatching { ChromeCasts.startDiscovery() }
                .onFailure { System.err.println("[MidebexCast] rescan startDiscovery: ${it.message}") }
            // Give discovery time to find devices before refreshing.
            delay(2500)
            refreshDevices()
            System.err.println("[MidebexCast] rescan complete: new snapshot size = ${_devices.value.size}")
        }
    }

    /**
     * Single-consumer serializer for user-requested volume changes.
     *
     * The channel is conflated, so while the worker is busy only the
     * newest requested level is kept. The worker fires one SET_VOLUME
     * per value, then sleeps VOLUME_RATE_LIMIT_MS before taking the
     * next one.
     */
    private val volumeRequests = Channel<Float>(Channel.CONFLATED)
    /**
     * Launched during construction and reads volumeRequests, so that property must stay declared
     * above this one. Property initializers run in textual order.
     */
    private val volumeWorker = scope.launch {
        for (target in volumeRequests) {
            val session = _session.value
            if (session != null) {
                runCatching { session.backing.setVolume(target) }
                    .onFailure { System.err.println("[MidebexCast] setVolume failed: ${it.message}") }
            }
            delay(VOLUME_RATE_LIMIT_MS)
        }
    }

    companion object {
        // Default Cast media receiver app id.
        private const val DEFAULT_MEDIA_RECEIVER_APP_ID = "CC1AD845"
        private const val SESSION_WAIT_TIMEOUT_MS = 5_000L

        // Minimum gap between consecutive SET_VOLUME dispatches.
        private const val VOLUME_RATE_LIMIT_MS = 80L

        // Delay between the pause and seek commands in stop().
        private const val STOP_INTER_COMMAND_DELAY_MS = 120L

        // Reconnect loop tuning: retry interval and total time before
        // the loop gives up.
        private const val RECONNECT_RETRY_INTERVAL_MS = 1_500L
        /**
         * Measured from when the loop starts. After giving up, only the discovery callback can
         * reconnect.
         */
        private const val RECONNECT_GIVE_UP_MS = 15_000L

        /** Every this many retries of the reconnect loop discovery is
         *  restarted. */
        private const val RECONNECT_RESCAN_EVERY = 3
    }
}
