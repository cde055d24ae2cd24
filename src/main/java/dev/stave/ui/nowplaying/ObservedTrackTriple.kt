package dev.stave.ui.nowplaying

import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState

// Combines the observing and live flags with the playback state's current track, so the
// observed track can be latched while observing a live device and dropped otherwise.
internal class ObservedTrackTriple {
    /**
     * Both flags pass through unchanged; only the current track is read from the state.
     */
    suspend operator fun invoke(obs: Boolean, live: Boolean, st: PlaybackState): Triple<Boolean, Boolean, DidlItem.Track?> =
        Triple(obs, live, st.current)
}
