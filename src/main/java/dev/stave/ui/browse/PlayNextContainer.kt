package dev.stave.ui.browse

private suspend fun BrowseViewModel.playNextContainer(action: suspend () -> Unit) {
    // Only runs the given action, adding nothing before or after it.
    action()
}
