/*
 * Adapts a jupnp Search action callback to a suspended coroutine, so the caller's continuation is
 * resumed at most once with a BrowseResult. A successful response becomes parsed items plus a
 * total-match count. A failed one becomes a Failure carrying the library's message.
 */
package dev.stave.upnp

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.meta.RemoteDevice
import org.jupnp.model.meta.Service
import org.jupnp.support.contentdirectory.callback.Search
import org.jupnp.support.model.DIDLContent
import org.jupnp.support.model.SortCriterion

/**
 * [org.jupnp.support.contentdirectory.callback.Search] subclass that
 * resumes a coroutine continuation on completion, with the parsed items and
 * the total-match count from [ContentDirectoryClient.readTotalMatches], or
 * with a failure.
 */
internal class ContentDirectorySearchCallback(
    service: Service<RemoteDevice, *>,
    containerId: String,
    searchCriteria: String,
    filter: String,
    firstResult: Long,
    maxResults: Long?,
    private val client: ContentDirectoryClient,
    private val cont: CancellableContinuation<BrowseResult>,
    vararg sortCriterion: SortCriterion,
) : Search(service, containerId, searchCriteria, filter, firstResult, maxResults, *sortCriterion) {

    override fun updateStatus(status: Status) {
        // Status updates are ignored.
    }

    override fun failure(
        invocation: ActionInvocation<*>,
        operation: UpnpResponse?,
        defaultMsg: String?,
    ) {
        if (cont.isActive) {
            // When the library gives no message, the fixed text is used so the Failure always
            // carries one.
            cont.resume(BrowseResult.Failure(defaultMsg ?: "Search failed"))
        }
    }

    override fun received(
        actionInvocation: ActionInvocation<*>,
        didl: DIDLContent?,
    ) {
        val items = didl?.let { client.parser.parse(it) } ?: emptyList()
        // The server's reported total is preferred; if readTotalMatches yields null and three
        // items were parsed, totalMatches becomes 3.
        val total = client.readTotalMatches(actionInvocation) ?: items.size.toLong()
        // The isActive check skips a continuation that was cancelled or already resumed, since
        // resuming it twice would throw.
        if (cont.isActive) {
            cont.resume(BrowseResult.Success(items = items, totalMatches = total))
        }
    }
}
