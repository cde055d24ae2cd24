/*
 * Suspends while collecting the client's queue events into a QueueEventCollector bound to this
 * observer.
 */
package dev.stave.cast.raw

import kotlinx.coroutines.CoroutineScope

internal suspend fun RawCastObserver.collectQueueEvents(
    client: RawCastClient,
    launchScope: CoroutineScope,
    sc: CoroutineScope,
) {
    client.queueEvents.collect(QueueEventCollector(this, client, launchScope, sc))
}
