package dev.stave.upnp.renderer

import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState
import dev.stave.domain.renderer.Renderer
import dev.stave.domain.renderer.RepeatMode
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import org.jupnp.model.types.ErrorCode
import org.jupnp.model.types.UnsignedIntegerFourBytes
import org.jupnp.support.avtransport.AVTransportException
import org.jupnp.support.avtransport.AbstractAVTransportService
import org.jupnp.support.avtransport.lastchange.AVTransportVariable
import org.jupnp.support.lastchange.LastChange
import org.jupnp.support.model.DeviceCapabilities
import org.jupnp.support.model.MediaInfo
import org.jupnp.support.model.PlayMode
import org.jupnp.support.model.PositionInfo
import org.jupnp.support.model.RecordQualityMode
import org.jupnp.support.model.StorageMedium
import org.jupnp.support.model.TransportAction
import org.jupnp.support.model.TransportInfo
import org.jupnp.support.model.TransportSettings
import org.jupnp.support.model.TransportState
import org.jupnp.support.model.TransportStatus

/**
 * AVTransport service for Midebex's UPnP MediaRenderer device.
 *
 * Bridges external UPnP control point commands into the local player via [Renderer].
 *
 * ## Event publishing
 * Every [renderer.state] emission is reduced to an [AvtSnapshot]; when it differs from the
 * previous one, the AVTransport state variables are written to [lastChange] for subscribers.
 *
 * ## Action serialization
 * Action callbacks return immediately; the player work they trigger is queued on [actions]
 * and executed one at a time by a coroutine in [scope].
 */
@Suppress("unused")
class MidebexAVTransportService(
    private val lastChange: LastChange,
    private val renderer: Renderer,
    private val monitor: ExternalControlMonitor,
) : AbstractAVTransportService(lastChange) {

    /**
     * SupervisorJob keeps a failure in one coroutine from cancelling the other, so the action
     * drain and the state publisher run independently.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val actions = Channel<Pair<String, suspend () -> Unit>>(ACTION_QUEUE_CAPACITY)

    private val instanceId0 = UnsignedIntegerFourBytes(0)

    /**
     * Only read and written inside the single state collector, so updates happen one at a time.
     */
    private var lastSnapshot: AvtSnapshot? = null

    init {
        // Drains queued actions one at a time. A failing action is logged and the loop keeps
        // going; cancellation is passed on.
        scope.launch {
            for ((name, block) in actions) {
                try {
                    block()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    System.err.println("[MidebexRenderer/AVT] $name threw: ${t.javaClass.simpleName}: ${t.message}")
                    t.printStackTrace(System.err)
                }
            }
        }
        // Publish renderer state changes to LastChange, skipping snapshots that didn't change.
        scope.launch {
            renderer.state.collect { state ->
                val snapshot = AvtSnapshot.from(state)
                // Only transport state, URI and duration are compared, so a change to queue size,
                // queue index or position alone publishes nothing until one of those three
                // changes.
                if (snapshot == lastSnapshot) return@collect
                lastSnapshot = snapshot
                publishState(state, snapshot)
            }
        }
    }

    private fun publishState(state: PlaybackState, snapshot: AvtSnapshot) {
        // A blank URI, or one that fails to parse, is evented as about:blank, so setEventedValue
        // always gets a URI.
        val uri = runCatching { URI(snapshot.uri.ifBlank { "about:blank" }) }
            .getOrElse { URI("about:blank") }
        // Failures are caught here so one bad event doesn't end the collecting coroutine and stop
        // all later publishing.
        runCatching {
            lastChange.setEventedValue(
                instanceId0,
                AVTransportVariable.TransportState(snapshot.transportState),
                AVTransportVariable.TransportStatus(TransportStatus.OK),
                AVTransportVariable.CurrentTrackURI(uri),
                AVTransportVariable.AVTransportURI(uri),
                AVTransportVariable.CurrentTrackMetaData(DidlLiteCodec.encodeTrack(state.current)),
                AVTransportVariable.AVTransportURIMetaData(DidlLiteCodec.encodeTrack(state.current)),
                AVTransportVariable.CurrentTrackDuration(snapshot.duration),
                AVTransportVariable.CurrentMediaDuration(snapshot.duration),
                AVTransportVariable.NumberOfTracks(UnsignedIntegerFourBytes(state.queue.size.toLong())),
                AVTransportVariable.CurrentTrack(UnsignedIntegerFourBytes((state.queueIndex.coerceAtLeast(0) + 1).toLong())),
            )
        }.onFailure { throwable ->
            System.err.println("[MidebexRenderer/AVT] LastChange.setEventedValue threw: ${throwable.javaClass.simpleName}: ${throwable.message}")
        }
    }

    private data class AvtSnapshot(
        val transportState: TransportState,
        val uri: String,
        val duration: String,
    ) {
        companion object {
            fun from(state: PlaybackState): AvtSnapshot {
                // The order decides overlaps: stopped (or a track at its end) wins over playing, and
                // buffering only counts when not playing. getTransportInfo reads this mapping too.
                val transportState = when {
                    state.isStopped || state.isAtTrackEnd -> TransportState.STOPPED
                    state.isPlaying -> TransportState.PLAYING
                    state.isBuffering -> TransportState.TRANSITIONING
                    else -> TransportState.PAUSED_PLAYBACK
                }
                return AvtSnapshot(
                    transportState = transportState,
                    uri = state.current?.resourceUrl.orEmpty(),
                    duration = formatHmsFromMillis(state.duration.inWholeMilliseconds),
                )
            }

            private fun formatHmsFromMillis(ms: Long): String {
                // Negative durations show as zero. 3_725_500 ms gives 3725 s, formatted as
                // 01:02:05. Hours aren't capped, so 100 h gives 100:00:00.
                if (ms < 0) return "00:00:00"
                val total = ms / 1000L
                val h = total / 3600
                val m = (total % 3600) / 60
                val s = total % 60
                return "%02d:%02d:%02d".format(h, m, s)
            }
        }
    }

    /**
     * Enqueues [block] for serialized execution on the IO worker.
     *
     * The action handler returns immediately instead of blocking the calling thread on
     * player work.
     *
     * If the channel is full ([ACTION_QUEUE_CAPACITY] actions waiting) the call is dropped
     * and logged to stderr.
     */
    private fun enqueueAction(name: String, block: suspend () -> Unit) {
        // trySend never suspends, so the SOAP thread is not held. It fails once
        // ACTION_QUEUE_CAPACITY actions are waiting.
        val send = actions.trySend(name to block)
        if (send.isFailure) {
            System.err.println("[MidebexRenderer/AVT] $name dropped: too many actions waiting")
        }
    }

    // ========================================================================
    // SOAP action implementations
    // ========================================================================

    override fun getCurrentInstanceIds(): Array<UnsignedIntegerFourBytes> {
        // Only instance 0 exists; all events are published under instanceId0.
        return arrayOf(UnsignedIntegerFourBytes(0))
    }

    override fun getCurrentTransportActions(instanceId: UnsignedIntegerFourBytes): Array<TransportAction> {
        val state = renderer.state.value
        val actions = mutableListOf<TransportAction>()

        // Allow play whenever not playing
        if (state.isStopped || !state.isPlaying) {
            actions.add(TransportAction.Play)
        }
        if (state.isPlaying) {
            actions.add(TransportAction.Pause)
            actions.add(TransportAction.Stop)
            actions.add(TransportAction.Seek)
        }

        // Allow next if queue has more items
        if (state.queue.isNotEmpty() && state.queueIndex < state.queue.lastIndex) {
            actions.add(TransportAction.Next)
        }
        if (state.queue.isNotEmpty() && state.queueIndex > 0) {
            actions.add(TransportAction.Previous)
        }

        return actions.toTypedArray()
    }

    override fun getTransportInfo(instanceId: UnsignedIntegerFourBytes): TransportInfo {
        // The evented mapping, so polled and evented states always agree.
        val transportState = AvtSnapshot.from(renderer.state.value).transportState
        return TransportInfo(transportState, TransportStatus.OK, "1")
    }

    override fun getPositionInfo(instanceId: UnsignedIntegerFourBytes): PositionInfo {
        val state = renderer.state.value

        val durationMs = state.duration.inWholeMilliseconds
        val positionMs = state.position.inWholeMilliseconds

        val current = state.current

        return PositionInfo(
            (state.queueIndex.coerceAtLeast(0) + 1).toLong(), // trackNr is 1-indexed in UPnP
            toHmsString(durationMs),               // trackDuration
            currentTrackMetaData(current),         // trackMetaData
            currentTrackUri(current),              // trackURI
            toHmsString(positionMs),               // relTime
            toHmsString(positionMs),               // absTime
            0,                                     // relCount
            0,                                     // absCount
        )
    }

    override fun getMediaInfo(instanceId: UnsignedIntegerFourBytes): MediaInfo {
        val state = renderer.state.value
        val durationMs = state.duration.inWholeMilliseconds

        return MediaInfo(
            currentTrackUri(state.current),
            currentTrackMetaData(state.current),
            UnsignedIntegerFourBytes(state.queue.size.toLong()),
            toHmsString(durationMs),
            StorageMedium.NETWORK,
        )
    }

    override fun getDeviceCapabilities(instanceId: UnsignedIntegerFourBytes): DeviceCapabilities {
        return DeviceCapabilities(
            arrayOf(StorageMedium.NETWORK),  // PossiblePlaybackStorageMedia
            arrayOf(StorageMedium.NONE),     // PossibleRecordStorageMedia (N/A)
            arrayOf(RecordQualityMode.NOT_IMPLEMENTED),
        )
    }

    override fun getTransportSettings(instanceId: UnsignedIntegerFourBytes): TransportSettings {
        val state = renderer.state.value

        // Shuffle is checked first, so shuffle together with a repeat mode reports SHUFFLE.
        val playMode = when {
            state.shuffleEnabled -> PlayMode.SHUFFLE
            state.repeatMode == RepeatMode.ONE -> PlayMode.REPEAT_ONE
            state.repeatMode == RepeatMode.ALL -> PlayMode.REPEAT_ALL
            else -> PlayMode.NORMAL
        }

        return TransportSettings(playMode, RecordQualityMode.NOT_IMPLEMENTED)
    }

    override fun setAVTransportURI(
        instanceId: UnsignedIntegerFourBytes,
        currentURI: String?,
        currentURIMetaData: String?,
    ) {
        monitor.markExternalCommand()
        val track = DidlLiteCodec.decodeFirstTrack(currentURIMetaData, currentURI)
        if (track == null) {
            // A request with both URI and metadata blank is accepted and does nothing; any other
            // undecodable pairing fails the SOAP call.
            if (currentURI.isNullOrBlank() && currentURIMetaData.isNullOrBlank()) return
            throw refusedUri()
        }
        enqueueAction("setAVTransportURI") { renderer.load(listOf(track), 0, false) }
    }

    override fun setNextAVTransportURI(
        instanceId: UnsignedIntegerFourBytes,
        nextURI: String?,
        nextURIMetaData: String?,
    ) {
        monitor.markExternalCommand()
        // A blank next URI is accepted and still trims everything after the current entry. A URI
        // that doesn't decode is refused before anything is queued.
        val track: DidlItem.Track? = if (nextURI.isNullOrBlank()) {
            null
        } else {
            DidlLiteCodec.decodeFirstTrack(nextURIMetaData, nextURI) ?: throw refusedUri()
        }
        enqueueAction("setNextAVTransportURI") {
            // State is read when the action runs, after earlier queued actions, not when the
            // request arrived.
            val state = renderer.state.value
            // Entries after the current one are removed from the last index down, so earlier
            // indices don't shift mid-loop. With 5 entries and index 1, indices 4, 3 and 2 go.
            // With a negative index nothing is removed and the track is just appended.
            if (state.queueIndex >= 0) {
                ((state.queue.lastIndex) downTo (state.queueIndex + 1)).forEach { idx ->
                    renderer.removeFromQueue(idx)
                }
            }
            if (track != null) renderer.enqueue(listOf(track))
        }
    }

    override fun play(instanceId: UnsignedIntegerFourBytes, speed: String) {
        // The external command is marked before queueing, even if the action is then dropped.
        monitor.markExternalCommand()
        enqueueAction("play") { renderer.play() }
    }

    override fun pause(instanceId: UnsignedIntegerFourBytes) {
        monitor.markExternalCommand()
        enqueueAction("pause") { renderer.pause() }
    }

    override fun stop(instanceId: UnsignedIntegerFourBytes) {
        monitor.markExternalCommand()
        enqueueAction("stop") { renderer.stop() }
    }

    override fun seek(instanceId: UnsignedIntegerFourBytes, unit: String, target: String) {
        monitor.markExternalCommand()
        // UPnP seek units we care about. TRACK_NR jumps the queue; the
        // other two are time seeks that we both honour in the same way.
        when (unit) {
            "TRACK_NR" -> {
                // A non-numeric target is ignored without an error. Track 1 maps to queue index 0.
                val index = target.toIntOrNull() ?: return
                enqueueAction("seek(TRACK_NR=$index)") {
                    renderer.skipToQueueItem(index - 1) // UPnP TrackNR is 1-indexed
                }
            }
            "ABS_TIME", "REL_TIME" -> {
                // Both units seek within the current track. A malformed time is ignored without an
                // error.
                val ms = target.parseHmsToMs() ?: return
                enqueueAction("seek($unit)") {
                    renderer.seekTo(ms.milliseconds)
                }
            }
            else -> return // unsupported units (byte offset etc.) — drop silently
        }
    }

    override fun next(instanceId: UnsignedIntegerFourBytes) {
        monitor.markExternalCommand()
        enqueueAction("next") { renderer.next() }
    }

    override fun previous(instanceId: UnsignedIntegerFourBytes) {
        monitor.markExternalCommand()
        enqueueAction("previous") { renderer.previous() }
    }

    override fun setPlayMode(instanceId: UnsignedIntegerFourBytes, newPlayMode: String) {
        monitor.markExternalCommand()
        // Each mode sets both shuffle and repeat, so getTransportSettings reports back the mode
        // that was set. RANDOM is treated as SHUFFLE.
        when (newPlayMode) {
            "NORMAL" -> enqueueAction("setPlayMode(NORMAL)") {
                renderer.setShuffle(false)
                renderer.setRepeatMode(RepeatMode.OFF)
            }
            "REPEAT_ALL" -> enqueueAction("setPlayMode(REPEAT_ALL)") {
                renderer.setShuffle(false)
                renderer.setRepeatMode(RepeatMode.ALL)
            }
            "REPEAT_ONE" -> enqueueAction("setPlayMode(REPEAT_ONE)") {
                renderer.setShuffle(false)
                renderer.setRepeatMode(RepeatMode.ONE)
            }
            "SHUFFLE", "RANDOM" -> enqueueAction("setPlayMode($newPlayMode)") {
                renderer.setShuffle(true)
                renderer.setRepeatMode(RepeatMode.OFF)
            }
            else -> Unit // unknown mode — ignore
        }
    }

    override fun setRecordQualityMode(instanceId: UnsignedIntegerFourBytes, newRecordQualityMode: String) {
        // Recording is not supported
    }

    override fun record(instanceId: UnsignedIntegerFourBytes) {
        // Recording is not supported
    }

    /**
     * Error for a URI/metadata pairing that could not be turned into a playable track.
     *
     * Reported as [ErrorCode.ARGUMENT_VALUE_INVALID], so the SOAP action fails instead of
     * reporting success while doing nothing.
     */
    private fun refusedUri(): AVTransportException = AVTransportException(
        ErrorCode.ARGUMENT_VALUE_INVALID,
        "Only http or https addresses on another device can be played",
    )

    // ========================================================================
    // Helpers
    // ========================================================================

    private fun currentTrackUri(track: DidlItem.Track?): String = track?.resourceUrl ?: ""

    private fun currentTrackMetaData(track: DidlItem.Track?): String =
        DidlLiteCodec.encodeTrack(track)

    /**
     * Same formatting as AvtSnapshot.formatHmsFromMillis; keep both alike so polled and evented
     * durations match.
     */
    private fun toHmsString(ms: Long): String {
        if (ms < 0) return "00:00:00"
        val total = ms / 1000L
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return "%02d:%02d:%02d".format(h, m, s)
    }

    /**
     * Parses a UPnP H:M:S[.F...] time string to milliseconds, e.g. `00:04:46.650` or `0:04:46`.
     * Returns null for malformed input rather than throwing, so a bad seek target is dropped.
     */
    private fun String.parseHmsToMs(): Long? {
        // Exactly three fields are required. "1:02:03.5" gives 3_600_000 + 120_000 + 3_500 =
        // 3_723_500 ms. Fractional milliseconds are truncated.
        val parts = this.split(":")
        if (parts.size != 3) return null
        val h = parts[0].toLongOrNull() ?: return null
        val m = parts[1].toLongOrNull() ?: return null
        val s = parts[2].toDoubleOrNull() ?: return null
        return h * 3_600_000L + m * 60_000L + (s * 1000.0).toLong()
    }

    private companion object {
        const val ACTION_QUEUE_CAPACITY = 64
    }
}
