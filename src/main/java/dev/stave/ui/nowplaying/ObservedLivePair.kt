package dev.stave.ui.nowplaying

// Pairs the observing and live flags. Used to latch "saw the device live": set once a
// live state is seen while observing, cleared as soon as observing stops.
internal class ObservedLivePair {
    /**
     * Plain pairing with no filtering; the latching happens in the collector.
     */
    suspend operator fun invoke(obs: Boolean, live: Boolean): Pair<Boolean, Boolean> = Pair(obs, live)
}
