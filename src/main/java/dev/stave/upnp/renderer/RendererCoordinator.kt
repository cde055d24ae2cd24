package dev.stave.upnp.renderer

import dev.stave.data.SettingsStore
import dev.stave.domain.model.DidlItem
import dev.stave.domain.model.RemoteRenderer
import dev.stave.domain.renderer.PlaybackState
import dev.stave.domain.renderer.Renderer
import dev.stave.domain.renderer.RepeatMode
import dev.stave.domain.renderer.ScopedRenderer
import dev.stave.upnp.UpnpServiceHolder
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wraps the [local] renderer, a [RemoteUpnpRenderer] and an optional cast
 * renderer behind a single [Renderer] facade. The UI talks to one renderer;
 * this coordinator routes calls to the active backend.
 *
 * Selection comes from [SettingsStore.activeRendererUdn]. We collect that flow
 * together with the discovered-devices list and decide which renderer to drive
 * on every change:
 *
 *  - `null` or blank selection → [local]
 *  - selection starting with [CAST_UDN_PREFIX] → cast renderer from [castRendererProvider]
 *  - selection matches a discovered device → [RemoteUpnpRenderer] for it
 *  - active remote vanished from discovery → fall back to [local]
 *
 * Migration on switch is best-effort: capture the current queue, index, play
 * position and playing flag, detach the old backend, attach the new one, and
 * re-load the queue on the new backend at the captured position.
 */
class RendererCoordinator(
    private val local: Renderer,
    private val holder: UpnpServiceHolder,
    private val settings: SettingsStore,
    /**
     * Optional factory that builds a cast renderer for a UDN starting with
     * [CAST_UDN_PREFIX]. It receives the cast device id and the current
     * volume; the coordinator tracks the returned renderer so it can detach
     * it on switch.
     *
     * UDNs are `"cast:" + castDeviceId`. When a UDN with that prefix is
     * picked we hand the suffix to this provider instead of looking it up
     * in the discovered renderer list.
     */
    private val castRendererProvider: ((castDeviceId: String, currentVolume: Int) -> Renderer)? = null,
) : Renderer {

    /**
     * SupervisorJob keeps a failing state collector from cancelling the selection collector, and
     * vice versa.
     */
    private val scope = CoroutineScope(SupervisorJob())

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private val _activeRemoteUdn = MutableStateFlow<String?>(null)
    /** Discovered-device UDN backing the active renderer (or null for local, or
     *  `cast:<deviceId>` for a cast device). */
    val activeRemoteUdn: StateFlow<String?> = _activeRemoteUdn.asStateFlow()

    /** The renderer we're currently delegating to. Swapped under [selectionMutex]. */
    @Volatile
    private var active: Renderer = local

    /**
     * Non-null only while a discovered UPnP renderer is active. Its targetUdn drives the
     * same-device short-circuit and the vanished-device fallback.
     */
    private var remoteAttached: RemoteUpnpRenderer? = null

    /** Active cast renderer, if any. Detached on switch. */
    private var castAttached: ScopedRenderer? = null

    /** The cast device id we currently have selected — separate from `_activeRemoteUdn`
     *  so we can short-circuit when the same cast device is picked again. */
    private var castAttachedId: String? = null

    /**
     * The collector that currently mirrors [active]'s state into [_state].
     */
    private var stateCollectorJob: Job? = null

    /** Serializes selection evaluations. */
    private val selectionMutex = Mutex()

    /**
     * Soft-fallback marker. When the active remote disappears from discovery,
     * we remember its UDN here so that its reappearance doesn't yank us back.
     * Cleared by [pick], and whenever a different UDN is evaluated.
     */
    @Volatile
    private var droppedUdn: String? = null

    /**
     * Set by [pick] before [SettingsStore.setActiveRendererUdn] and consumed by
     * the next attach to that remote. Distinguishes "explicit user pick, carry
     * the queue over" from "background selection, leave the renderer alone."
     */
    @Volatile
    private var pendingUserPickUdn: String? = null

    init {
        // State bridge: route Renderer.state from whichever backend is active.
        startStateCollector()

        // Selection wiring: react to settings changes AND to discovery-list
        // changes (so a freshly-discovered renderer that matches the saved UDN
        // gets picked up, and so removal triggers a fallback).
        scope.launch {
            // combine emits once both flows have a value, then on every change of either.
            combine(settings.activeRendererUdn, holder.renderers) { udn, list -> udn to list }
                .collect { (udn, list) -> evaluateSelection(udn, list) }
        }
    }

    /** Called by the UI when the user explicitly selects a renderer. */
    suspend fun pick(udn: String?) {
        // Explicit pick — clear the soft-fallback marker so a manual re-pick
        // of a dropped device behaves normally.
        droppedUdn = null
        // Set before the settings write so that whichever evaluation runs first, the collector's
        // or the direct one below, sees the user pick. The second one finds the renderer already
        // attached and returns.
        pendingUserPickUdn = udn
        settings.setActiveRendererUdn(udn)
        // Evaluate right away against the current discovery list instead of
        // relying only on the settings collector.
        evaluateSelection(udn, holder.renderers.value)
    }

    internal suspend fun evaluateSelection(udn: String?, list: List<RemoteRenderer>) {
        // Single in-flight selection evaluation at a time. Without this, the
        // discovery `combine` and the explicit `pick` path can interleave and
        // leave [active] pointing at one backend while [_activeRemoteUdn]
        // reports another.
        selectionMutex.withLock {
            evaluateSelectionLocked(udn, list)
        }
    }

    private suspend fun evaluateSelectionLocked(udn: String?, list: List<RemoteRenderer>) {
        // A different selection invalidates the soft-fallback marker.
        if (udn != droppedUdn) droppedUdn = null

        // A blank or null selection always goes local, even when a dropped remote is remembered.
        if (udn.isNullOrBlank()) {
            switchToLocal()
            return
        }
        if (udn == droppedUdn) {
            log("Renderer '$udn' reappeared but was not re-picked — staying on ${getActiveLabel()}")
            return
        }
        // Cast UDNs are not part of the discovered list, so handle them
        // before the lookup. Without [castRendererProvider] we stay on the
        // current backend.
        if (udn.startsWith(CAST_UDN_PREFIX)) {
            // For "cast:abc" the provider receives "abc".
            val castDeviceId = udn.removePrefix(CAST_UDN_PREFIX)
            if (castRendererProvider == null) {
                log("Selected cast device '$castDeviceId' but no cast provider wired — staying on ${getActiveLabel()}")
                return
            }
            switchToCast(castDeviceId)
            return
        }
        val target = list.firstOrNull { it.udn == udn }
        if (target == null) {
            // Fallback happens only when the missing UDN is the remote we are attached to. A saved
            // UDN that has not been discovered yet leaves the current backend running.
            val weWereOnRemote = remoteAttached?.targetUdn == udn
            if (weWereOnRemote) {
                log("Active remote '$udn' is no longer discovered — falling back to local")
                droppedUdn = udn
                switchToLocal()
            } else {
                log("Selected renderer '$udn' not yet discovered; remaining on ${getActiveLabel()}")
            }
            return
        }
        switchToRemote(target)
    }

    private suspend fun switchToLocal() {
        // Already on local: no snapshot, no migration, collector left as is.
        if (active === local) return
        log("switchToLocal()")
        val snap = captureMigrationSnapshot()
        val outgoingWasCast = castAttached != null
        val outgoingWasRemote = remoteAttached != null
        remoteAttached?.detach()
        remoteAttached = null
        castAttached?.detach()
        castAttached = null
        castAttachedId = null
        active = local
        _activeRemoteUdn.value = null
        // Coming off a remote/cast backend, load the queue onto local without
        // autoplay; otherwise honor the snapshot's playing state.
        val keepingExternalPlayback = outgoingWasCast || outgoingWasRemote
        // A queue carried off a remote or cast backend loads on local paused.
        migrateQueueOnto(local, snap, autoplayOverride = if (keepingExternalPlayback) false else null)
        startStateCollector()
    }

    private suspend fun switchToRemote(target: RemoteRenderer) {
        // Re-selecting the attached renderer keeps the existing wrapper and only consumes a
        // matching pick marker.
        if (remoteAttached?.targetUdn == target.udn) {
            // Same renderer already attached. Just consume the marker
            // and bail; don't churn the wrapper.
            if (pendingUserPickUdn == target.udn) pendingUserPickUdn = null
            return
        }
        log("switchToRemote(${target.friendlyName} udn=${target.udn})")
        val snap = captureMigrationSnapshot()
        val wasAttached = remoteAttached != null || castAttached != null
        // Pause local now to avoid duplicate sound while the new backend
        // takes over. Local position was just snapshotted.
        runCatching { local.pause() }
        remoteAttached?.detach()
        castAttached?.detach()
        castAttached = null
        castAttachedId = null

        val newRemote = RemoteUpnpRenderer(target, holder)
        newRemote.attach()
        remoteAttached = newRemote
        active = newRemote
        _activeRemoteUdn.value = target.udn

        // Only an explicit pick of this exact UDN counts as user-chosen. Discovery-driven attaches
        // fall to the wasPlaying check below.
        val userChose = pendingUserPickUdn == target.udn
        if (userChose) pendingUserPickUdn = null

        // Only push a queue when the user explicitly picked this renderer OR
        // the source was actually playing. Background switches leave the new
        // backend in its current state and just show it.
        if (!userChose && !snap.wasPlaying) {
            log("Attached to ${target.udn} without loading — showing its own state")
        } else {
            // Coming from another remote or cast backend, the queue loads paused. Coming from
            // local, the snapshot's playing flag decides.
            migrateQueueOnto(newRemote, snap, autoplayOverride = if (wasAttached) false else null)
        }
        // Local is paused again after migration, which includes the settle delay, before state is
        // rerouted to the new backend.
        runCatching { local.pause() }
        startStateCollector()
    }

    private suspend fun switchToCast(castDeviceId: String) {
        // Re-picking the same cast device is a no-op only if a ScopedRenderer was tracked.
        // Otherwise a new renderer is built.
        if (castAttachedId == castDeviceId && castAttached != null) return
        val provider = castRendererProvider ?: return
        log("switchToCast(deviceId=$castDeviceId)")
        val snap = captureMigrationSnapshot()
        // Hand the active backend's last-known volume to the new cast renderer.
        val seedVolume = active.state.value.volumePercent
        val wasAttached = remoteAttached != null || castAttached != null
        runCatching { local.pause() }
        remoteAttached?.detach()
        remoteAttached = null
        castAttached?.detach()
        val newCast = provider(castDeviceId, seedVolume)
        // Only ScopedRenderer instances can be detached later. The device id and [active] are set
        // either way.
        castAttached = newCast as? ScopedRenderer
        if (castAttached == null) {
            log("Cast provider returned a Renderer that is NOT a ScopedRenderer — lifecycle leak risk. Treating as best-effort.")
        }
        castAttachedId = castDeviceId
        active = newCast
        _activeRemoteUdn.value = "$CAST_UDN_PREFIX$castDeviceId"
        // Always migrate the queue; autoplay is suppressed when switching away
        // from another remote/cast backend.
        migrateQueueOnto(newCast, snap, autoplayOverride = if (wasAttached) false else null)
        runCatching { local.pause() }
        startStateCollector()
    }

    /**
     * Snapshot of the active renderer's playback surface, captured just before
     * a switch tears down the source backend. Carries enough to migrate the
     * queue onto a new backend.
     */
    private data class MigrationSnapshot(
        val queue: List<DidlItem.Track>,
        val queueIndex: Int,
        val position: Duration,
        /** True if the source backend was playing at switch time. Used as the
         *  default autoplay on the destination. */
        val wasPlaying: Boolean,
    ) {
        /**
         * A snapshot counts as empty when the queue is empty or the index falls outside it: with 3
         * tracks, index 3 or -1 is empty, so nothing is migrated.
         */
        val isEmpty: Boolean get() = queue.isEmpty() || queueIndex !in queue.indices
    }

    /** Grab a snapshot for migration. Called *before* we tear down or pause the
     *  source backend so the queue and play position haven't been clobbered. */
    private fun captureMigrationSnapshot(): MigrationSnapshot {
        // Read from the coordinator's mirrored state, which reflects the outgoing backend as long
        // as its collector is still running.
        val s = _state.value
        return MigrationSnapshot(
            queue = s.queue,
            queueIndex = s.queueIndex,
            position = s.position,
            wasPlaying = s.isPlaying,
        )
    }

    /**
     * Replay [snap] onto [target]:
     *  1. load the queue + index, autoplaying per [autoplayOverride] or the snapshot;
     *  2. seek to the snapshotted position after a brief settling delay.
     *
     * [autoplayOverride] lets the caller force the autoplay flag. When null,
     * we honor the source backend's `wasPlaying`.
     */
    private suspend fun migrateQueueOnto(
        target: Renderer,
        snap: MigrationSnapshot,
        autoplayOverride: Boolean? = null,
    ) {
        if (snap.isEmpty) return
        // An explicit override wins. Null falls back to the snapshot's wasPlaying.
        val autoplay = autoplayOverride ?: snap.wasPlaying
        // A failed load is only logged, and the seek below is still attempted.
        runCatching {
            target.load(
                tracks = snap.queue,
                startIndex = snap.queueIndex,
                autoplay = autoplay,
            )
        }.onFailure { log("migrateQueueOnto: load failed: ${it.message}") }
        // A zero position skips both the delay and the seek. Otherwise the seek waits
        // SEEK_AFTER_LOAD_DELAY_MS, which is 250 ms.
        if (snap.position > Duration.ZERO) {
            // Give the target a moment after the load before we seek.
            delay(SEEK_AFTER_LOAD_DELAY_MS)
            runCatching { target.seekTo(snap.position) }
                .onFailure { log("migrateQueueOnto: seekTo failed: ${it.message}") }
        }
    }

    private fun startStateCollector() {
        // Cancel first, or two backends would both write into [_state].
        stateCollectorJob?.cancel()
        // Captured into a val so the collector stays bound to the backend it started for, even
        // after [active] is swapped again.
        val current = active
        stateCollectorJob = scope.launch {
            current.state.collect { incoming ->
                _state.value = incoming
            }
        }
    }

    /**
     * Cancelling the scope stops both the selection and state collectors. The coordinator no
     * longer reacts to settings or discovery afterwards.
     */
    fun dispose() {
        log("dispose()")
        remoteAttached?.detach()
        remoteAttached = null
        castAttached?.detach()
        castAttached = null
        castAttachedId = null
        _activeRemoteUdn.value = null
        scope.cancel()
    }

    /**
     * App-shutdown best-effort: if there is an active UPnP remote, send it a
     * `Stop`. The local backend and cast renderers are not stopped here.
     * Failures are only logged.
     */
    suspend fun stopActiveRemoteOnShutdown() {
        // Only a discovered UPnP remote is stopped. Cast and local backends are left as they are.
        val remote = remoteAttached ?: return
        log("stopActiveRemoteOnShutdown() — sending Stop to active remote")
        runCatching { remote.stop() }
            .onFailure { log("stopActiveRemoteOnShutdown: ${it.message}") }
    }

    // ── Renderer delegation ──────────────────────────────────────────────────

    override suspend fun load(tracks: List<DidlItem.Track>, startIndex: Int, autoplay: Boolean) =
        active.load(tracks, startIndex, autoplay)

    override suspend fun enqueue(tracks: List<DidlItem.Track>) = active.enqueue(tracks)
    override suspend fun playNext(tracks: List<DidlItem.Track>) = active.playNext(tracks)
    override suspend fun skipToQueueItem(index: Int) = active.skipToQueueItem(index)
    override suspend fun removeFromQueue(index: Int) = active.removeFromQueue(index)
    override suspend fun moveInQueue(from: Int, to: Int) = active.moveInQueue(from, to)
    override suspend fun clearQueue() = active.clearQueue()

    override suspend fun play() = active.play()
    override suspend fun pause() = active.pause()
    override suspend fun stop() {
        // A stop on a cast renderer drops the selection back to local.
        // Other remote backends are left selected.
        val hadCast = castAttached != null
        // Checked before the stop so the cast flag reflects the backend that received it.
        active.stop()
        // Goes through [pick], so the setting is cleared too and the queue is carried onto local
        // without autoplay.
        if (hadCast) pick(null)
    }

    override suspend fun seekTo(position: Duration) = active.seekTo(position)
    override suspend fun next() = active.next()
    override suspend fun previous() = active.previous()

    override suspend fun setVolume(volumePercent: Int) = active.setVolume(volumePercent)
    override suspend fun setRepeatMode(mode: RepeatMode) = active.setRepeatMode(mode)
    override suspend fun setShuffle(enabled: Boolean) = active.setShuffle(enabled)

    /**
     * Used only in log messages.
     */
    private fun getActiveLabel(): String = when {
        active === local -> "local"
        castAttached != null -> "$CAST_UDN_PREFIX${castAttachedId ?: "?"}"
        else -> remoteAttached?.targetUdn ?: "?"
    }

    private fun log(msg: String) = println("[RendererCoordinator] $msg")

    companion object {
        /** Prefix on UDNs that selects a cast device instead of a discovered
         *  UPnP renderer. */
        const val CAST_UDN_PREFIX: String = "cast:"

        /** Delay between load and seek during migration. */
        private const val SEEK_AFTER_LOAD_DELAY_MS = 250L
    }
}
