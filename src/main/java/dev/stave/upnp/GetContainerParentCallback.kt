/*
 * Finds a container's parent id by running a Browse on it and resuming the caller's continuation
 * with that id, or null when none is found or the action fails; the caller supplies the flag and
 * sort criteria.
 */
package dev.stave.upnp

import kotlinx.coroutines.CancellableContinuation
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.meta.RemoteDevice
import org.jupnp.model.meta.Service
import org.jupnp.support.contentdirectory.callback.Browse
import org.jupnp.support.model.DIDLContent
import org.jupnp.support.model.SortCriterion
import kotlin.coroutines.resume

internal class GetContainerParentCallback(
    service: Service<RemoteDevice, *>,
    containerId: String,
    private val cont: CancellableContinuation<String?>,
    flag: org.jupnp.support.model.BrowseFlag,
    sortCriteria: Array<SortCriterion>,
) : Browse(service, containerId, flag, "*", 0, null, *sortCriteria) {
    override fun received(invocation: ActionInvocation<*>, didl: DIDLContent?) {
        // The first container's parentID is used, and the first item's only when that gives null.
        val pid = didl?.containers?.firstOrNull()?.parentID
            ?: didl?.items?.firstOrNull()?.parentID
        // A blank or "-1" parent id means there is no parent.
        val normalized = pid?.takeIf { it.isNotBlank() && it != "-1" }
        if (cont.isActive) cont.resume(normalized)
    }
    override fun updateStatus(status: Browse.Status) {}
    override fun failure(invocation: ActionInvocation<*>, operation: UpnpResponse?, defaultMsg: String?) {
        // Failure also resumes with null, so callers see it the same as having no parent.
        if (cont.isActive) cont.resume(null)
    }
}
