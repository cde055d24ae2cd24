package dev.stave.playback

/** Suspends until [VlcjLocalRenderer.opLock] is held, then returns true. */
internal suspend fun VlcjLocalRenderer.acquireOpLock(): Boolean {
    opLock.lock()
    // Never returns false: lock() suspends until the lock is held instead of failing.
    return true
}
