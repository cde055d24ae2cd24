package dev.stave.ui.browse

/**
 * One Browse() call: the device [udn] and the container to list.
 */
data class BrowseRequest(
    val udn: String,
    val containerId: String,
)
