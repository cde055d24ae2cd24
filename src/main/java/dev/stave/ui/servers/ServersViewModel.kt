package dev.stave.ui.servers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.stave.domain.model.MediaServer
import dev.stave.upnp.ContentDirectoryClient
import dev.stave.upnp.MinimServerControl
import dev.stave.upnp.UpnpServiceHolder
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Backs the Servers screen: the live list of discovered media servers plus the actions on it — a manual device
 * refresh ([rescan]) and, for a MinimServer, restarting that *specific* server's library rescan ([rescanLibrary],
 * which also watches the rescan finish and surfaces its progress via [rescanState]).
 */
class ServersViewModel(
    private val holder: UpnpServiceHolder,
    private val cd: ContentDirectoryClient,
    private val minim: MinimServerControl,
) : ViewModel() {

    /** The servers it knows about, live. */
    val servers: StateFlow<List<MediaServer>> = holder.servers

    private val _rescanState = MutableStateFlow<RescanState>(RescanState.Idle)
    val rescanState: StateFlow<RescanState> = _rescanState.asStateFlow()

    /** The in-flight rescan coroutine, kept so a fresh rescan can cancel it. */
    private var rescanJob: Job? = null

    /**
     * The terminal rescan outcome already claimed for announcement. This records *which* outcome (by reference
     * identity) was last claimed, so each new terminal instance is announced exactly once.
     */
    private var announcedOutcome: RescanState? = null

    /**
     * Atomically claims [state] for announcement, returning `true` only the first time a *new* terminal
     * ([RescanState.Completed] / [RescanState.Failed]) instance is seen — `false` for a non-terminal state and for
     * a terminal already claimed. Synchronized so one thread claims at a time.
     */
    @Synchronized
    fun claimOutcome(state: RescanState): Boolean {
        if (state !is RescanState.Completed && state !is RescanState.Failed) return false
        // Identity, not equality: a StateFlow replays its current value to every new collector, so
        // re-reading the same instance must not announce twice.
        if (state === announcedOutcome) return false
        announcedOutcome = state
        return true
    }

    /**
     * Re-runs UPnP discovery on demand. Also bumps [searchRound] so [searchSettled] starts a fresh settle window.
     */
    fun rescan() {
        holder.rescan()
        searchRound.value += 1
    }

    /** Bumped on every [rescan] so [searchSettled] restarts for each fresh search round. */
    private val searchRound = MutableStateFlow(0)

    /**
     * `false` when a search round starts and `true` once [SEARCH_SETTLE_MS] have passed without a newer round.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val searchSettled: StateFlow<Boolean> = searchRound
        .transformLatest {
            // transformLatest cancels a pending delay when a newer round arrives. The initial
            // round 0 is collected eagerly, so this reads false for six seconds after
            // construction.
            emit(false)
            delay(SEARCH_SETTLE_MS)
            emit(true)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Restarts [udn]'s library rescan. While it runs, [rescanState] walks
     * Requesting → WaitingForServer(false) → WaitingForServer(true) → Completed; a failed request or a timeout lands
     * on Failed. Rescans are exclusive, so a second call while one is in progress is ignored. Looks up [udn]'s
     * friendly name from the live [servers] list for the status copy, falling back to [udn].
     */
    fun rescanLibrary(udn: String) {
        // A rescan in flight makes this a no-op and leaves that job running.
        if (_rescanState.value.inFlight) return
        // The name is resolved once, before launching; a server not in the list shows its udn.
        val name = holder.servers.value.find { it.udn == udn }?.friendlyName ?: udn
        // The earlier job is cancelled before the new one starts, so only one rescan coroutine
        // writes _rescanState.
        rescanJob?.cancel()
        rescanJob = viewModelScope.launch {
            _rescanState.value = RescanState.Requesting(udn, name)
            when (val r = minim.rescanLibrary(udn)) {
                is MinimServerControl.Result.Failure -> fail(udn, name, r.message)
                MinimServerControl.Result.Success -> awaitServerCycle(udn, name)
            }
        }
    }

    /** Parks on [RescanState.Failed] for [FAILURE_HOLD_MS] so the user sees the reason, then returns to Idle. */
    private suspend fun fail(udn: String, name: String, message: String) {
        _rescanState.value = RescanState.Failed(udn, name, message)
        delay(FAILURE_HOLD_MS)
        // Idle is written only if nothing has replaced Failed meanwhile, so a newer state is never
        // overwritten.
        if (_rescanState.value is RescanState.Failed) _rescanState.value = RescanState.Idle
    }

    /**
     * Waits out the server's restart cycle: first for it to leave the server list, then for it to return. While
     * waiting for its return, discovery is re-run every [SSDP_NUDGE_INTERVAL_MS]. Once it is back, [cd]'s random
     * cache is dropped and the Completed state is held briefly. Either wait timing out lands on Failed.
     */
    private suspend fun awaitServerCycle(udn: String, name: String) {
        _rescanState.value = RescanState.WaitingForServer(udn, name, seenDisappear = false)

        // If udn is already missing from the list, first returns at once, so the wait counts as
        // passed without seeing a drop-off.
        val gone = withTimeoutOrNull(DISAPPEAR_TIMEOUT_MS) {
            holder.servers.first { servers -> servers.none { it.udn == udn } }
        }
        if (gone == null) {
            fail(
                udn,
                name,
                "the server didn't restart, so the rescan may not have happened",
            )
            return
        }

        _rescanState.value = RescanState.WaitingForServer(udn, name, seenDisappear = true)

        // The nudger must be a child of this scope. The scope cannot finish while its endless loop
        // runs, so the finally block's cancel is what lets it return, including on timeout or
        // outside cancellation.
        val reappeared = coroutineScope {
            val nudger = launch {
                while (true) {
                    // The first nudge fires immediately, then every three seconds.
                    holder.rescan()
                    delay(SSDP_NUDGE_INTERVAL_MS)
                }
            }
            try {
                val back = withTimeoutOrNull(REAPPEAR_TIMEOUT_MS) {
                    holder.servers.first { servers -> servers.any { it.udn == udn } }
                } ?: return@coroutineScope null
                // The cache is dropped before Completed is published.
                cd.invalidateRandomCache()
                _rescanState.value = RescanState.Completed(udn, name)
                delay(COMPLETED_HOLD_MS)
                // The Completed hold runs inside the try, so SSDP nudges keep firing during these
                // four seconds.
                if (_rescanState.value is RescanState.Completed) _rescanState.value = RescanState.Idle
                back
            } finally {
                nudger.cancel()
            }
        }
        if (reappeared != null) return
        fail(
            udn,
            name,
            "the server didn't come back after 10 minutes — try Refresh devices",
        )
    }

    companion object {
        /** How long the Completed note lingers before fading back to Idle — long enough to read, not to nag. */
        private const val COMPLETED_HOLD_MS = 4_000L
        /** How long a Failed reason stays on screen before it clears itself — long enough to actually read. */
        private const val FAILURE_HOLD_MS = 4_000L
        /** Safety net if the server never even drops off the network (say, the request was ignored outright). */
        private const val DISAPPEAR_TIMEOUT_MS = 30_000L
        /** How long the restarted server gets to reappear before the rescan is reported as failed — ten minutes. */
        private const val REAPPEAR_TIMEOUT_MS = 600_000L
        /** How often the post-disappearance reappearance watch nudges SSDP. */
        private const val SSDP_NUDGE_INTERVAL_MS = 3_000L
        /** How long after each search round starts before [searchSettled] turns `true`. */
        private const val SEARCH_SETTLE_MS = 6_000L
    }
}
