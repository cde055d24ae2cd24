package dev.stave.cast.raw

import kotlinx.coroutines.flow.FlowCollector

/** Wakes the radio arbitration on a (contentId, title) change. */
internal class MediaChangeWakeCollector(
    private val observer: RawCastObserver
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        // trySend never suspends, so a wake that cannot be buffered is dropped instead of
        // blocking.
        observer.radioWake.trySend(Unit)
    }
}
