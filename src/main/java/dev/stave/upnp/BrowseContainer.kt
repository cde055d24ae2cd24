/*
 * Suspends until one Browse of a container's direct children, sorted ascending by dc:title,
 * completes; the control point runs the callback, which resumes this coroutine with the result.
 */
package dev.stave.upnp

import kotlinx.coroutines.suspendCancellableCoroutine
import org.jupnp.controlpoint.ControlPoint
import org.jupnp.model.meta.RemoteDevice
import org.jupnp.model.meta.Service
import org.jupnp.support.model.SortCriterion

internal suspend fun browseContainer(
    controlPoint: ControlPoint,
    service: Service<RemoteDevice, *>,
    containerId: String,
    client: ContentDirectoryClient,
): BrowseResult = suspendCancellableCoroutine { cont ->
    val flag = org.jupnp.support.model.BrowseFlag.DIRECT_CHILDREN
    // The true argument selects ascending order.
    val sortCriteria = arrayOf(SortCriterion(true, "dc:title"))
    controlPoint.execute(
        BrowseCallback(service = service, containerId = containerId, client = client, cont = cont, flag = flag, sortCriteria = sortCriteria),
    )
}
