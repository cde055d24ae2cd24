package dev.stave.ui.nowplaying

import dev.stave.domain.model.DidlItem
import kotlinx.coroutines.CoroutineScope

// Looks up the local match for the observed track on the device with the given UDN.
internal class LocalMatch(private val model: NowPlayingViewModel, private val udn: String, private val observed: DidlItem.Track) {
    /**
     * Delegates to lookupLocal with the UDN and track fixed at construction.
     */
    suspend operator fun invoke(scope: CoroutineScope): DidlItem.Track? = model.lookupLocal(udn, observed)
}
