package dev.stave.ui.nowplaying

import dev.stave.domain.model.DidlItem

/**
 * The track the screen renders. While not observing a cast, the local track; while observing
 * but not live, none; otherwise the enriched track, falling back to the last observed one.
 */
internal fun pickTvTrack(
    obs: Boolean,
    live: Boolean,
    enriched: DidlItem.Track?,
    lastObs: DidlItem.Track?,
    local: DidlItem.Track?,
): DidlItem.Track? = if (!obs) local else if (!live) null else enriched ?: lastObs
