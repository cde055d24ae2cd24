/*
 * Fetches PartyMode.TRACK_COUNT random tracks of one genre through cd and plays them from the
 * first track; an empty result or a failure posts a message instead.
 */
package dev.stave.ui.browse

import dev.stave.domain.PartyMode
import dev.stave.domain.model.DidlItem
import dev.stave.upnp.BrowseResult

internal suspend fun BrowseViewModel.playRandomTracksByGenre(udn: String, genre: String) {
    when (val r = cd.randomTracksByGenre(udn, genre, PartyMode.TRACK_COUNT)) {
        is BrowseResult.Success -> {
            // Only Track entries are played, so a result holding only containers counts as
            // "Nothing to play there".
            val tracks = r.items.filterIsInstance<DidlItem.Track>()
            if (tracks.isNotEmpty()) renderer.load(tracks, 0) else uiEvents.post("Nothing to play there")
        }
        is BrowseResult.Failure -> {
            // The failure detail goes to stderr, while the user sees a generic message.
            System.err.println("[Midebex/Browse] playRandomByGenre($genre) failed: ${r.message}")
            uiEvents.post("Couldn't load tracks from the server")
        }
    }
}
