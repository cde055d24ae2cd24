/*
 * Keeps the observer's queue order and id-to-track map in step with the client's queue events, and
 * republishes the queue after each change. A session change clears both and asks for fresh ids. An
 * id list trims the map to those ids and fetches the rest. Item payloads merge into the map.
 * Change notices restart a delayed re-request on sc.
 */
package dev.stave.cast.raw

import dev.stave.cast.raw.RawCastClient.QueueEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class QueueEventCollector(
    private val observer: RawCastObserver,
    private val client: RawCastClient,
    private val launchScope: CoroutineScope,
    private val sc: CoroutineScope,
) : FlowCollector<QueueEvent> {

    override suspend fun emit(ev: QueueEvent) {
        when (ev) {
            is QueueEvent.SessionChanged -> {
                // Cancelling first stops a pending re-request from the old session from firing
                // after the reset.
                observer.queueChangeDebounce?.cancel()
                observer.queueOrder = emptyList()
                observer.queueItemsById = emptyMap()
                observer.publishQueue(client)
                // The event's own session id: the new status may not be published yet.
                runCatching { client.requestQueueItemIds(ev.mediaSessionId) }
            }
            is QueueEvent.ItemIds -> {
                val idSet = ev.itemIds.toSet()
                observer.queueOrder = ev.itemIds
                // Tracks already known are kept so they are not fetched again; for example, ids
                // [a,b,c] with map {a,d} give map {a}.
                observer.queueItemsById = observer.queueItemsById.filterKeys { it in idSet }
                observer.publishQueue(client)
                // Taken after the trim, so in that example the missing ids are [b,c].
                val missing = ev.itemIds.filterNot { it in observer.queueItemsById.keys }
                // Unknown items are fetched in batches of 20 ids.
                missing.chunked(RawCastObserver.QUEUE_FETCH_BATCH).forEach { batch ->
                    runCatching { client.requestQueueItems(batch) }
                }
            }
            is QueueEvent.Items -> {
                // An empty payload leaves the state alone and skips a republish.
                if (ev.items.isNotEmpty()) {
                    val merged = observer.queueItemsById.toMutableMap()
                    ev.items.forEach { item ->
                        merged[item.itemId] = with(observer) { item.toTrack() }
                    }
                    observer.queueItemsById = merged
                    observer.publishQueue(client)
                }
            }
            is QueueEvent.Change -> {
                // Cancel-then-relaunch means only the last change in a burst reaches
                // debounceQueueChange.
                observer.queueChangeDebounce?.cancel()
                observer.queueChangeDebounce = sc.launch { debounceQueueChange(client) }
            }
        }
    }
}
