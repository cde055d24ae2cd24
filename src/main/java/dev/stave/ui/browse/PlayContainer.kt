package dev.stave.ui.browse

private suspend fun BrowseViewModel.playContainer(udn: String, containerId: String) {
    // A null result leaves playback untouched; otherwise playback starts at index 0.
    collectOrSay(udn, containerId)?.let { renderer.load(it, 0) }
}
