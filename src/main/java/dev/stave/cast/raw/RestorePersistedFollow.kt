package dev.stave.cast.raw

import dev.stave.cast.CastDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Waits for the first probe result that is no longer [RawCastObserver.RestoreProbe.Waiting]. */
internal suspend fun restorePersistedFollowProbe(
    probes: Flow<RawCastObserver.RestoreProbe>,
): RawCastObserver.RestoreProbe = probes.first { probe ->
    probe !is RawCastObserver.RestoreProbe.Waiting
}

/**
 * Resolves one probe: superseded when the followed device or the renderer changed,
 * found once the target device is discovered, waiting otherwise.
 */
internal fun restoreProbe(
    devs: List<CastDevice>,
    follow: String?,
    rendererNow: String?,
    target: String,
    rendererAtLaunch: String?,
): RawCastObserver.RestoreProbe {
    // These checks run before the device lookup, so a changed follow or renderer wins even when
    // the target is already listed. A null follow never equals the non-null target.
    if (follow != target) return RawCastObserver.RestoreProbe.Superseded
    if (rendererNow != rendererAtLaunch) return RawCastObserver.RestoreProbe.Superseded
    val found = devs.firstOrNull { it.id == target }
    // An empty list, or one without the target, yields Waiting rather than failing.
    return if (found != null) RawCastObserver.RestoreProbe.Found(found)
    else RawCastObserver.RestoreProbe.Waiting
}
