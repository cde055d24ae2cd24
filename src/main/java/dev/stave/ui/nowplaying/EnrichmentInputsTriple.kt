package dev.stave.ui.nowplaying

import dev.stave.domain.model.DidlItem

// The enrichment pipeline's inputs: whether a device is being observed, the observed
// track, and the active UDN.
internal class EnrichmentInputsTriple {
    /**
     * Values pass through unchanged; a null track or UDN is kept, not filtered.
     */
    suspend operator fun invoke(observing: Boolean, observed: DidlItem.Track?, udn: String?): Triple<Boolean, DidlItem.Track?, String?> = Triple(observing, observed, udn)
}
