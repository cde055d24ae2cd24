package dev.stave.cast.raw

import dev.stave.cast.CastDevice
import kotlinx.coroutines.CoroutineScope

/** Runs the observer's attach and returns its outcome. */
internal suspend fun CoroutineScope.observeOrRestoreOutcome(
    observer: RawCastObserver,
    device: CastDevice,
): RawCastObserver.AttachOutcome = observer.observeOutcome(device)
