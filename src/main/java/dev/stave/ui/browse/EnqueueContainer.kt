/*
 * Collects a container's tracks, appends them to the renderer queue and posts a confirmation with
 * the track count.
 */
package dev.stave.ui.browse

internal suspend fun BrowseViewModel.enqueueContainerTracks(udn: String, containerId: String, title: String?) {
    val tracks = collectOrSay(udn, containerId) ?: return
    renderer.enqueue(tracks)
    // A null or blank title leaves the title out, so the message shows only the count.
    uiEvents.post(
        if (title.isNullOrBlank()) {
            "Added ${trackCount(tracks.size)} to the queue"
        } else {
            "Added $title (${trackCount(tracks.size)}) to the queue"
        },
    )
}
