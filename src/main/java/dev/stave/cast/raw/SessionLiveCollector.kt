/*
 * Each true liveness value nudges radioWake without suspending; false values are ignored, and a
 * nudge the channel refuses is dropped.
 */
package dev.stave.cast.raw

import kotlinx.coroutines.flow.FlowCollector

internal class SessionLiveCollector(private val observer: RawCastObserver) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) observer.radioWake.trySend(Unit)
    }
}
