package dev.stave.cast.raw

import dev.stave.cast.CastDevice
import kotlinx.coroutines.CoroutineScope

/** Attaches to [device] during a rescue and reports whether observation succeeded. */
internal suspend fun CoroutineScope.rescueAttached(observer: RawCastObserver, device: CastDevice): Boolean =
    observer.observe(device)
