package dev.stave.domain.renderer

import dev.stave.domain.model.DidlItem
import kotlin.time.Duration

/**
 * The renderer's snapshot of what's playing. With no track loaded,
 * `current` is null and `isStopped` is true.
 */
data class PlaybackState(
    val current: DidlItem.Track? = null,
    val queue: List<DidlItem.Track> = emptyList(),
    val queueIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isStopped: Boolean = true,
    val position: Duration = Duration.ZERO,
    val duration: Duration = Duration.ZERO,
    val volumePercent: Int = 100,
    val repeatMode: RepeatMode = RepeatMode.OFF,
    val shuffleEnabled: Boolean = false,
    val error: String? = null,
    val isAtTrackEnd: Boolean = false,
)
