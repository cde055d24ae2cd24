package dev.stave.cast.raw

import kotlinx.coroutines.delay

internal suspend fun debounceQueueChange(client: RawCastClient) {
    // Wait for a burst of queue changes to settle before re-requesting the ids.
    delay(RawCastObserver.QUEUE_CHANGE_DEBOUNCE_MS)
    // A failed request is swallowed and not retried until the next change.
    runCatching { client.requestQueueItemIds() }
}
