/*
 * Bridges a jUPnP ContentDirectory Browse action to a suspended coroutine: the caller passes in
 * the continuation, the control point runs the action, and either received or failure resumes it
 * with a BrowseResult.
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

/**
 * Requests all properties ("*") starting from index zero.
 */
internal class BrowseCallback(
    service: Service<RemoteDevice, *>,
    containerId: String,
    private val client: ContentDirectoryClient,
    private val cont: CancellableContinuation<BrowseResult>,
    flag: org.jupnp.support.model.BrowseFlag,
    sortCriteria: Array<SortCriterion>,
) : Browse(service, containerId, flag, "*", 0, null, *sortCriteria) {
    override fun received(invocation: ActionInvocation<*>, didl: DIDLContent?) {
        // A null DIDL payload becomes an empty Success, not a Failure.
        val items = didl?.let { client.parser.parse(it) } ?: emptyList()
        if (cont.isActive) cont.resume(BrowseResult.Success(items))
    }
    override fun updateStatus(status: Browse.Status) {}
    override fun failure(invocation: ActionInvocation<*>, operation: UpnpResponse?, defaultMsg: String?) {
        // The isActive guard skips a cancelled or already resumed continuation, and a null message
        // becomes "Browse failed".
        if (cont.isActive) cont.resume(BrowseResult.Failure(defaultMsg ?: "Browse failed"))
    }
}
