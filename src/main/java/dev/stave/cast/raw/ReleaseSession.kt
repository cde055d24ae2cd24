/*
 * Releases the observer's session for a client while holding the session mutex.
 */
package dev.stave.cast.raw

import kotlinx.coroutines.sync.withLock

internal suspend fun RawCastObserver.releaseSession(client: RawCastClient) {
    // Identity check skips stale clients, so a newer session is never torn down.
    sessionMutex.withLock { if (this.client === client) teardownSession() }
}
