/*
 * Suspends while forwarding each _sessionLive value to a SessionLiveCollector.
 */
package dev.stave.cast.raw

internal suspend fun RawCastObserver.watchSessionLive() {
    _sessionLive.collect(SessionLiveCollector(this))
}
