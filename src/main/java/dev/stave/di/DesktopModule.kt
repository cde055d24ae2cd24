package dev.stave.di

import dev.stave.cast.CastIntegration
import dev.stave.cast.CastRenderer
import dev.stave.cast.radio.RadioStatusClient
import dev.stave.cast.raw.CastObserverApi
import dev.stave.cast.raw.RawCastObserver
import dev.stave.domain.renderer.Renderer
import dev.stave.playback.VlcjLocalRenderer
import dev.stave.ui.events.MessageHost
import dev.stave.upnp.DesktopUpnpServiceHolder
import dev.stave.upnp.UpnpServiceHolder
import dev.stave.upnp.renderer.ExternalControlMonitor
import dev.stave.upnp.renderer.MidebexRendererService
import dev.stave.upnp.renderer.RendererCoordinator
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/** Desktop bindings: the real UPnP holder, libVLC player, output coordinator and Cast classes. */
val desktopModule: Module = module {
    single { DesktopUpnpServiceHolder() } bind UpnpServiceHolder::class
    single { VlcjLocalRenderer(get(), get()) }
    single { CastIntegration() }
    single {
        val cast: CastIntegration = get()
        RendererCoordinator(get<VlcjLocalRenderer>(), get(), get()) { deviceId, volume ->
            CastRenderer(cast, deviceId, volume).also { it.attach() }
        }
    } bind Renderer::class
    single { RadioStatusClient(get()) }
    single { RawCastObserver(get(), get(), get()) } bind CastObserverApi::class
    single { ExternalControlMonitor() }
    single { MessageHost(get()) }
    // Other control points drive the local player.
    single { MidebexRendererService(get(), get<VlcjLocalRenderer>(), get(), get()) }
}
