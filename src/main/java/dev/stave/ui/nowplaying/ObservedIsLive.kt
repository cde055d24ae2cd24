package dev.stave.ui.nowplaying

import dev.stave.domain.renderer.PlaybackState
import kotlin.time.Duration

// While observing, a current track with no positive duration counts as a live stream.
internal class ObservedIsLive {
    /**
     * A zero or negative duration counts as live; no track never does.
     */
    suspend operator fun invoke(obs: Boolean, st: PlaybackState): Boolean =
        obs && st.current != null && st.duration <= Duration.ZERO
}
