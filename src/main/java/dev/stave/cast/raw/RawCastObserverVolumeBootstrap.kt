package dev.stave.cast.raw

import kotlinx.coroutines.delay

/**
 * Observer-only volume bootstrap. Re-requests receiver status until the device
 * reports its volume (mediaStatus.volumeKnown) or we exhaust attempts.
 *
 * We never write to the device from here.
 *
 * Backoff: starts 300ms, factor 1.5, caps at 2.5s between cycles, stops after 8 attempts.
 *
 * If volumeKnown is still false after exhausting attempts, we open
 * forceVolumeInputAllowed instead of writing, so the user can still drag the
 * slider to command a set.
 */
internal suspend fun RawCastObserver.bootstrapVolume(c: RawCastClient) {
    var wait = RawCastObserver.VOLUME_BOOTSTRAP_INITIAL_DELAY_MS
    var attempt = 0
    while (attempt < RawCastObserver.VOLUME_BOOTSTRAP_MAX_ATTEMPTS) {
        if (c.mediaStatus.value.volumeKnown) return
        delay(wait)
        // Re-checked after the wait so a status that arrived meanwhile skips a needless request.
        if (c.mediaStatus.value.volumeKnown) return
        runCatching { c.requestReceiverStatus() }
        // Integer math gives waits of 300, 450, 675, 1012, 1518, 2277, 2500 and 2500 ms, about
        // 11.2s in all.
        wait = (wait * 3 / 2).coerceAtMost(RawCastObserver.VOLUME_BOOTSTRAP_MAX_DELAY_MS)
        attempt++
    }
    if (!c.mediaStatus.value.volumeKnown) {
        System.err.println("[MidebexCast/RawObserver] gave up bootstrapping device volume after 8 attempts; opening the volume input gate so the user can still drive the slider. First successful SET_VOLUME should cause the device to broadcast its volume and latch volumeKnown.")
        _forceVolumeInputAllowed.value = true
    }
}
