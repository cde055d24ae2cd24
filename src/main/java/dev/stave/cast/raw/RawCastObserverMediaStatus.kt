package dev.stave.cast.raw

import dev.stave.cast.CastDevice
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/**
 * Media-status collector. The dedupe on [lastSeq] matters: repeat frames with an
 * unchanged statusSeq skip freeze tracking and are passed to buildState as not fresh.
 */
internal suspend fun RawCastObserver.observeMediaStatus(
    c: RawCastClient,
    lastSeq: Ref.LongRef,
    prevReport: Ref.ObjectRef<RawCastClient.MediaStatus>,
    device: CastDevice,
    host: String,
) {
    c.mediaStatus.collect { ms ->
        if (client !== c) return@collect
        // A frame is fresh only when its statusSeq differs from the last one seen.
        val freshReport = ms.statusSeq != lastSeq.element
        val now = System.currentTimeMillis()
        if (freshReport) {
            lastSeq.element = ms.statusSeq
            // Only compared against the previous fresh report, so repeated frames never advance or
            // reset freeze tracking.
            trackFreeze(prevReport.element, ms, now)
            prevReport.element = ms
            // A fresh report is proof we're back on the wire — withdraw a
            // silence declaration.
            if (silenceDeclared) {
                silenceDeclared = false
                System.err.println("[MidebexCast/RawObserver] statuses resumed — silence declaration withdrawn")
            }
        }
        // Runs on every frame, repeats included; buildState is told whether the report is fresh.
        _playbackState.update { prior -> buildState(ms, prior, freshReport) }
        // Late zombie catch: statuses keep arriving but the position has been
        // frozen for over 5 minutes; declare the session dead and follow a
        // moved leader if there is one.
        if (positionFrozen && !zombieDeclared && frozenSinceMs > 0L && now - frozenSinceMs > RawCastObserver.ZOMBIE_FREEZE_MS) {
            zombieDeclared = true
            System.err.println("[MidebexCast/RawObserver] ${ms.playerState} with frozen position for 300s — declaring session dead")
            val moved = movedLeader(device, host)
            if (moved != null) followMovedLeader(c, moved, "frozen session")
        }
        // A session id of 0 or an IDLE state means there is no live session
        // (see [RawCastObserver.sessionLive]).
        if (client === c) _sessionLive.value = !zombieDeclared &&
            !silenceDeclared &&
            ms.mediaSessionId != 0 &&
            ms.playerState != "IDLE"
    }
}
