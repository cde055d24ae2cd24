package dev.stave.playback

import dev.stave.data.ReplayGainMode
import dev.stave.domain.model.DidlItem
import kotlin.math.roundToInt

/** User volume scaled by the track's replay-gain factor, clamped to 0..100. */
suspend fun VlcjLocalRenderer.volumeForTrack(
    track: DidlItem.Track,
    userVolume: Int,
    mode: ReplayGainMode,
    preAmpDb: Float,
): Int {
    val factor = replayGainFactor(track, mode, preAmpDb)
    val adjusted = (userVolume * factor).roundToInt()
    // With user volume 80, a factor of 1.5 gives 120, clamped to 100. A factor of 0.5 gives 40.
    return adjusted.coerceIn(0, 100)
}
