package dev.stave.cast.raw

import kotlinx.coroutines.delay

/**
 * Every 10s refreshes media status, and also receiver status when none has
 * arrived for more than 25s. Request failures are ignored.
 */
internal suspend fun RawCastObserver.keepAlive(c: RawCastClient) {
    while (true) {
        delay(10_000)
        // runCatching keeps a failed request from ending the loop; the next tick simply retries.
        runCatching { c.requestMediaStatus() }
        // The KDoc's 25s threshold compared against the last receiver status, so this request goes
        // out at most every 10s tick once stale.
        if (System.currentTimeMillis() - c.lastReceiverStatusAt > 25_000) {
            runCatching { c.requestReceiverStatus() }
        }
    }
}
