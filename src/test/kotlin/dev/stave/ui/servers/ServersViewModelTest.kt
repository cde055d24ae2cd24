/*
 * Checks server discovery and the library rescan flow of the servers view model against stub media
 * servers. The first test records every rescan state until Completed or Failed and compares the
 * whole sequence. The second starts an extra stub on its own UPnP port that refuses rescans, and
 * waits for Failed with the server's reason.
 */
package dev.stave.ui.servers

import dev.stave.testing.Stubs
import dev.stave.testing.awaitServer
import dev.stave.upnp.UpnpServiceHolder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ServersViewModelTest {
    @Test
    fun `J1 refresh finds the media server and J2 a rescan walks to completed`() = Stubs.stave {
        Stubs.mediaServer()
        val vm = get<ServersViewModel>()
        vm.rescan()
        val server = get<UpnpServiceHolder>().awaitServer(Stubs.MEDIA_SERVER)
        assertTrue(server.isMinimServer)
        assertEquals(server, vm.servers.value.single { it.udn == server.udn })

        val states = runBlocking {
            withTimeout(60_000) {
                val seen = mutableListOf<RescanState>()
                // UNDISPATCHED runs the collector up to its first suspension at once, so it is
                // subscribed before rescanLibrary() emits. takeWhile leaves out the final state,
                // which is why that state is added afterwards from value.
                val job = launch(start = CoroutineStart.UNDISPATCHED) { vm.rescanState.takeWhile { it !is RescanState.Completed && it !is RescanState.Failed }.toList(seen) }
                vm.rescanLibrary(server.udn)
                job.join()
                // drop(1) removes the state held before the rescan began, which is the first one
                // the collector sees.
                seen.drop(1) + vm.rescanState.value
            }
        }
        assertEquals(
            listOf(
                RescanState.Requesting(server.udn, server.friendlyName),
                RescanState.WaitingForServer(server.udn, server.friendlyName, seenDisappear = false),
                RescanState.WaitingForServer(server.udn, server.friendlyName, seenDisappear = true),
                RescanState.Completed(server.udn, server.friendlyName),
            ),
            states,
        )
        assertTrue(vm.claimOutcome(vm.rescanState.value))
    }

    @Test
    fun `J2 a server that refuses the rescan lands on failed with its reason`() = Stubs.stave {
        // The refusing server gets its own name and UPnP port so it does not clash with the shared
        // stub. It is destroyed in finally, and the shutdown hook from run() also covers an
        // aborted run.
        val refusing = Stubs.start(
            "dev.stave.stubs.mediaserver.MediaServerStub", Stubs.mediaDir.path,
            "--name", "refusing", "--interface", "lan1", "--upnp-port", "9891", "--refuse-rescan",
        )
        try {
            val vm = get<ServersViewModel>()
            val server = get<UpnpServiceHolder>().awaitServer("MinimServer[refusing]")
            vm.rescanLibrary(server.udn)
            // filter followed by first skips Requesting and the waiting states until Failed
            // arrives.
            val failed = runBlocking { withTimeout(30_000) { vm.rescanState.filter { it is RescanState.Failed }.first() } }
            assertIs<RescanState.Failed>(failed)
            assertEquals("server answered HTTP 400", failed.message)
        } finally {
            refusing.destroy()
        }
    }
}
