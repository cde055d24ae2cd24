package dev.stave.cast.raw

import dev.stave.cast.CastDevice

import kotlinx.coroutines.delay

/** Checks the media status sequence every ten seconds. A receiver that has
 *  not reported for 150 seconds is declared dead once, and a moved leader
 *  is followed if there is one. */
internal suspend fun watchStatusSilence(
    client: RawCastClient, observer: RawCastObserver,
    device: CastDevice, host: String
) {
    // Starting at -1 lets the first poll normally count as a change and restart the silence clock.
    var lastSeq = -1L
    var silentSince = System.currentTimeMillis()
    while (true) {
        // With ten-second polls, a sequence last seen changing at 0s is unchanged at 150s (not
        // above the limit) and declared dead at 160s.
        delay(10_000)
        val seq = client.mediaStatus.value.statusSeq
        val now = System.currentTimeMillis()
        if (seq != lastSeq) {
            lastSeq = seq
            silentSince = now
        } else if (!observer.silenceDeclared &&
                   now - silentSince > RawCastObserver.STATUS_SILENCE_MS &&
                   observer._sessionLive.value && observer.client === client) {
            System.err.println("[MidebexCast/RawObserver] no playback report " +
                "for 150s — session dead")
            // This flag is never reset in this loop, so the declaration happens once.
            observer.silenceDeclared = true
            observer._sessionLive.value = false
            observer.movedLeader(device, host)?.let {
                observer.followMovedLeader(client, it, "status silence")
            }
        }
    }
}
