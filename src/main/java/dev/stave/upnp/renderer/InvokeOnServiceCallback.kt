/*
 * Bridges one jUPnP action invocation to a suspended coroutine. The continuation resumes with the
 * output-argument map on success, or with null on failure after the failure is logged under
 * actionName.
 */
package dev.stave.upnp.renderer

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.jupnp.controlpoint.ActionCallback
import org.jupnp.model.action.ActionException
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.message.UpnpResponse
import org.jupnp.model.meta.RemoteService
import org.jupnp.model.types.ErrorCode

/**
 * Adapts a jUPnP [ActionCallback] invocation to a coroutine suspension point.
 * Resumes with the output arguments as `Map<String, String>`, or with null on failure.
 */
class InvokeOnServiceCallback(
    invocation: ActionInvocation<RemoteService>,
    private val renderer: RemoteUpnpRenderer,
    private val cont: CancellableContinuation<Map<String, String>?>,
    private val actionName: String,
) : ActionCallback(invocation) {
    override fun success(inv: ActionInvocation<*>?) {
        // A null invocation still resumes with an empty map, so a non-null result always means
        // success.
        val out = inv?.let { with(renderer) { it.toOutputMap() } } ?: emptyMap()
        // The resume is skipped once the continuation is cancelled or already completed.
        if (cont.isActive) cont.resume(out)
    }

    override fun failure(
        inv: ActionInvocation<*>?,
        operation: UpnpResponse?,
        defaultMsg: String?,
    ) {
        // The invocation's own failure is preferred; otherwise an ACTION_FAILED exception is built
        // only to carry defaultMsg, or "Unknown error" when that is null.
        val cause = inv?.failure
            ?: ActionException(ErrorCode.ACTION_FAILED, defaultMsg ?: "Unknown error")
        renderer.log("Action $actionName failed: ${cause.message}")
        if (cont.isActive) cont.resume(null)
    }
}
