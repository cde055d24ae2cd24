package dev.stave.upnp.renderer

import org.jupnp.controlpoint.ActionCallback
import org.jupnp.controlpoint.ControlPoint
import org.jupnp.model.action.ActionInvocation
import org.jupnp.model.meta.RemoteDevice
import org.jupnp.model.meta.RemoteService
import org.jupnp.model.types.UDAServiceType

/** Runs [action] of [device]'s [service] over SOAP and waits; the invocation holds the outputs or the failure. */
fun ControlPoint.call(device: RemoteDevice, service: String, action: String, vararg args: Pair<String, Any>): ActionInvocation<RemoteService> {
    val svc = device.findService(UDAServiceType(service)) as RemoteService
    return ActionInvocation(svc.getAction(action)).also { inv ->
        args.forEach { (name, value) -> inv.setInput(name, value) }
        ActionCallback.Default(inv, this).run()
    }
}

operator fun ActionInvocation<*>.get(output: String): String? = getOutput(output)?.value?.toString()

/** Polls [condition] until it holds; fails after [timeoutMs]. */
fun eventually(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(100)
    }
}
