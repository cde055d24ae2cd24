package dev.stave.playback

import dev.stave.cast.raw.CastObserverApi
import dev.stave.ui.events.UiEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds a local playback *action* while a Cast session is being observed, and runs it
 * only once the user confirms disconnecting from Cast.
 *
 * Every local playback trigger goes through [request]. When the raw Cast observer is
 * not observing, the action runs immediately. Otherwise the action is kept pending
 * and [confirmVisible] becomes true, so the UI can show a confirm dialog; [confirm]
 * disconnects Cast and runs the action, [dismiss] drops it.
 *
 * The gate's scope uses a `SupervisorJob`, so one throwing action cancels only itself.
 * A thrown action is caught, logged to stderr (and surfaced via [UiEvents] when
 * available), and contained.
 */
class LocalPlaybackGate(
    /**
     * The raw Cast observer. The confirm dialog is raised only while it is observing
     * and a gated action is pending; [confirm] disconnects through it.
     */
    private val rawCast: CastObserverApi,
    /**
     * When non-null, a gated action's failure posts a visible event in addition to
     * the stderr log. Nullable so the gate works without a UI host; action failures
     * are contained either way.
     */
    private val uiEvents: UiEvents? = null,
) {
    /**
     * Actions run on Dispatchers.Default, so both the action and its onRan callback run off the
     * caller's thread, after request() or confirm() has already returned.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * At most one action is held at a time. A newer request replaces it, and confirm() and
     * dismiss() clear it.
     */
    private var pending: (suspend () -> Unit)? = null

    /** Completion callback paired with [pending]. */
    private var pendingOnRan: (() -> Unit)? = null

    /**
     * This is true only between a gated request() and the next confirm() or dismiss(), which both
     * reset it together with the pending action.
     */
    private val _confirmVisible = MutableStateFlow(false)
    val confirmVisible: StateFlow<Boolean> = _confirmVisible.asStateFlow()

    /**
     * @param onRan optional completion callback, fired after the action has run
     *   successfully (immediately when not Cast, or after [confirm] when Cast). It is
     *   not fired when the action fails or is superseded.
     */
    fun request(onRan: (() -> Unit)? = null, action: suspend () -> Unit) {
        // Observing is checked only at request time. If it stops later, an already pending action
        // stays held until confirm() or dismiss().
        if (!rawCast.observing.value) {
            // Not observing Cast → run immediately without surfacing the dialog,
            // so a later confirm()/dismiss() cannot double-run it.
            run(action, onRan)
            return
        }
        // Newest request wins: a superseded caller's action and its paired callback are
        // dropped unrun.
        pending = action
        pendingOnRan = onRan
        _confirmVisible.value = true
    }

    /** User chose to disconnect and play locally. */
    fun confirm() {
        _confirmVisible.value = false
        // Disconnect happens even when nothing is pending.
        rawCast.disconnect()
        val action = pending
        val onRan = pendingOnRan
        // Both fields are cleared before the launch, so a request made while the action runs is
        // kept as the new pending action.
        pending = null
        pendingOnRan = null
        if (action != null) run(action, onRan)
    }

    /** User cancelled playback. */
    fun dismiss() {
        // Dismissing leaves the Cast session connected.
        pending = null
        pendingOnRan = null
        _confirmVisible.value = false
    }

    private fun run(action: suspend () -> Unit, onRan: (() -> Unit)?) {
        // Contain and log action failure. onRan is deliberately not run on the failure
        // path — it is a success-only callback, and the failure event below is the
        // error surface for a failed action.
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                // Never absorb cancellation.
                throw e
            } catch (t: Throwable) {
                System.err.println(
                    "[Midebex/Gate] gated action threw (${t::class.java.simpleName}):"
                )
                t.printStackTrace(System.err)
                uiEvents?.post(MSG_FAILED)
                // Skips runOnRan, so a failed action never fires its callback.
                return@launch
            }
            runOnRan(onRan)
        }
    }

    /**
     * Runs an action's paired post-success callback and contains its throwables, so a
     * failing callback is only logged. Absent callback = no-op.
     */
    fun runOnRan(onRan: (() -> Unit)?) {
        if (onRan == null) return
        try {
            onRan()
        } catch (t: Throwable) {
            System.err.println("[Midebex/Gate] onRan failed: $t")
        }
    }

    private companion object {
        /** Message posted to [UiEvents] when a gated action fails. */
        const val MSG_FAILED = "Something went wrong — couldn't start playback."
    }
}
