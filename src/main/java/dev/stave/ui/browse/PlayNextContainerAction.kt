package dev.stave.ui.browse

internal suspend fun BrowseViewModel.playNextContainerAction(udn: String, containerId: String, startsAudio: Boolean, title: String?) {
    // A null result returns before playNext, so nothing is queued or announced.
    val tracks = collectOrSay(udn, containerId) ?: return
    renderer.playNext(tracks)
    // Starting playback is feedback enough; only announce when nothing audible happens.
    if (!startsAudio) {
        // A null or blank title gives the count-only message.
        uiEvents.post(
            if (title.isNullOrBlank()) {
                "Playing next: ${trackCount(tracks.size)}"
            } else {
                "Playing next: $title (${trackCount(tracks.size)})"
            },
        )
    }
}
