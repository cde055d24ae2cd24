package dev.stave.upnp.renderer

internal suspend fun RemoteUpnpRenderer.playQueueEntry(index: Int) {
    if (index !in queue.indices) return
    // autoplay is always passed as true, whatever the current playing state.
    sendTrackAt(index, autoplay = true)
}
