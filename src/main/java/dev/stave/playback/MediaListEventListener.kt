package dev.stave.playback

import uk.co.caprica.vlcj.media.MediaRef
import uk.co.caprica.vlcj.player.list.MediaListPlayer
import uk.co.caprica.vlcj.player.list.MediaListPlayerEventAdapter

internal class MediaListEventListener(private val renderer: VlcjLocalRenderer) : MediaListPlayerEventAdapter() {
    override fun nextItem(listPlayer: MediaListPlayer, item: MediaRef) {
        // Pull the new item's MRL off its MediaRef (falling back to the
        // player's current media), then hand it to onLibvlcMediaChanged.
        val mrl = runCatching {
            // newMedia gives a separate media that must be released, so finally releases it even
            // when info() throws.
            item.newMedia()?.let { m ->
                try { m.info()?.mrl() } finally { m.release() }
            }
        }.getOrNull() ?: runCatching {
            renderer.mediaPlayer.media().info()?.mrl()
        }.getOrNull()
        // Both lookups failed, so the item is logged and skipped.
        if (mrl == null) {
            System.err.println("[Midebex] nextItem fired but MRL was null")
            return
        }
        renderer.onLibvlcMediaChanged(mrl)
    }
}
