package dev.stave.cast.raw

import kotlinx.coroutines.flow.FlowCollector

/** Wakes the radio arbitration when the configured status URL changes. */
internal class MusicnowWakeCollector(
    private val observer: RawCastObserver
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The URL itself is ignored, and only the fact that it changed matters.
        observer.radioWake.trySend(Unit)
    }
}
