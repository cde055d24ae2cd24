package dev.stave

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import dev.stave.cast.CastIntegration
import dev.stave.di.desktopModule
import dev.stave.di.sharedModule
import dev.stave.playback.VlcjLocalRenderer
import dev.stave.ui.StaveApp
import dev.stave.ui.events.MessageHost
import dev.stave.ui.nowplaying.NowPlayingViewModel
import dev.stave.upnp.UpnpServiceHolder
import dev.stave.upnp.renderer.MidebexRendererService
import dev.stave.upnp.renderer.RendererCoordinator
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin

fun main() {
    val koin = startKoin { modules(sharedModule, desktopModule) }.koin
    koin.get<MessageHost>()
    val holder: UpnpServiceHolder = koin.get()
    holder.start()
    koin.get<MidebexRendererService>().start()
    val nowPlaying: NowPlayingViewModel = koin.get()
    nowPlaying.restoreSessionIfAny()

    application {
        Window(
            title = "Stave",
            state = rememberWindowState(width = 1100.dp, height = 800.dp),
            onCloseRequest = {
                runBlocking {
                    nowPlaying.snapshotSession()
                    koin.get<RendererCoordinator>().stopActiveRemoteOnShutdown()
                }
                koin.get<MidebexRendererService>().stop()
                koin.get<RendererCoordinator>().dispose()
                koin.get<VlcjLocalRenderer>().release()
                koin.get<CastIntegration>().release()
                holder.stop()
                exitApplication()
            },
        ) {
            StaveApp(koin)
        }
    }
}
