/*
 * Browses the first of the given containers on device udn; containers must be non-empty, since
 * first() throws on an empty list.
 */
package dev.stave.ui.browse

import dev.stave.domain.model.DidlItem
import dev.stave.upnp.BrowseResult

internal suspend fun BrowseViewModel.browseFirstContainer(udn: String, containers: List<DidlItem.Container>): BrowseResult =
    cd.browse(udn, containers.first().id)
