package dev.stave.cast.raw

import dev.stave.cast.CastDevice

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Reacts to a media connection dropping: pause the engine, bounded reconnect, or release the session. */
internal class ConnectionCollector(
    private val observer: RawCastObserver,
    private val client: RawCastClient,
    private val device: CastDevice,
    private val host: String
) : FlowCollector<Boolean> {
    override suspend fun emit(connected: Boolean) {
        // Only a drop seen while observing is acted on; reconnect emissions and drops after
        // observing stops are ignored.
        if (connected || !observer._observing.value) return
        // Engine pauses right away while reconnecting.
        observer._playbackState.update { it.copy(isPlaying = false, isStopped = false) }
        var attempt = 0
        // The identity check stops retrying once the observer has moved to another client, so a
        // stale collector never touches the new session.
        while (attempt < RawCastObserver.RECONNECT_ATTEMPTS && observer._observing.value && observer.client === client) {
            attempt++
            delay(RawCastObserver.RECONNECT_GAP_MS)
            // State may change during the five-second wait, so it is checked again before acting.
            if (!observer._observing.value || observer.client !== client) return
            // A leader that has moved elsewhere is followed instead of
            // reconnecting in place.
            observer.movedLeader(device, host)?.let {
                observer.followMovedLeader(client, it, "connection lost")
                return
            }
            // Cancellation is rethrown so that a cancelled scope is never counted as a failed
            // attempt.
            try { client.connect(); return }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                System.err.println("[MidebexCast/RawObserver] reconnect attempt " +
                    "$attempt to '${device.friendlyName}' failed " +
                    "(${e.javaClass.simpleName}: ${e.message})")
            }
        }
        // Gave up: release the session, but only while it is still ours.
        if (observer._observing.value && observer.client === client) {
            // Four attempts at five-second spacing means at least 20 seconds pass before the
            // session is released.
            System.err.println("[MidebexCast/RawObserver] '${device.friendlyName}' " +
                "unreachable after 4 attempts — releasing")
            observer.lastFailure.value = device.friendlyName
            observer.releaseSession(client)
        }
    }
}
