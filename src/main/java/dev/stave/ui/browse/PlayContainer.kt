/*
 * Loads a container's tracks into the renderer from index 0; a null collection result loads
 * nothing.
 */
package dev.stave.ui.browse

internal suspend fun BrowseViewModel.playContainerTracks(udn: String, containerId: String) {
    collectOrSay(udn, containerId)?.let { renderer.load(it, 0) }
}
