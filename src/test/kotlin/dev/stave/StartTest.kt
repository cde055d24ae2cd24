/*
 * Starts the global Koin context from both real modules and resolves the main view models and the
 * renderer service. It then posts a UI event and checks that MessageHost receives it. The finally
 * block releases the renderer coordinator, libVLC and Cast, then stops Koin, so a later test can
 * start a fresh global context.
 */
package dev.stave

import dev.stave.cast.CastIntegration
import dev.stave.di.desktopModule
import dev.stave.di.sharedModule
import dev.stave.lyrics.LyricsViewModel
import dev.stave.playback.VlcjLocalRenderer
import dev.stave.ui.albuminfo.AlbumInfoViewModel
import dev.stave.ui.browse.BrowseViewModel
import dev.stave.ui.events.MessageHost
import dev.stave.ui.events.UiEvents
import dev.stave.ui.nowplaying.NowPlayingViewModel
import dev.stave.ui.servers.ServersViewModel
import dev.stave.upnp.renderer.MidebexRendererService
import dev.stave.upnp.renderer.RendererCoordinator
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class StartTest {
    @Test
    fun `the start builds every view model from the real modules and a posted message reaches the host`() {
        // startKoin registers a process-wide context, so stopKoin in the finally block is required
        // before another test can call it.
        val koin = startKoin { modules(sharedModule, desktopModule) }.koin
        try {
            val host = koin.get<MessageHost>()
            koin.get<ServersViewModel>()
            koin.get<BrowseViewModel>()
            koin.get<NowPlayingViewModel>()
            koin.get<LyricsViewModel>()
            koin.get<AlbumInfoViewModel>()
            koin.get<MidebexRendererService>()
            // The text posted here is the value the assertion below expects.
            koin.get<UiEvents>().post("Hello from the start")
            // The test waits at most 5 s for the first message on the host's flow.
            assertEquals("Hello from the start", runBlocking { withTimeout(5_000) { host.messages.first() } })
        } finally {
            // These resources are released while Koin is still running, because each get needs the
            // context that stopKoin removes.
            koin.get<RendererCoordinator>().dispose()
            koin.get<VlcjLocalRenderer>().release()
            koin.get<CastIntegration>().release()
            stopKoin()
        }
    }
}
