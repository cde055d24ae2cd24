/*
 * Declares the Koin module that wires the app's shared graph: UPnP browsing and parsing, playlist
 * storage, album-info and lyrics loading, settings and session stores, UI events and the view
 * models. Every definition is a singleton, so each type is built once, on first request, and then
 * shared by everything that asks for it.
 */
package dev.stave.di

import dev.stave.data.SearchHistoryStore
import dev.stave.data.SessionStore
import dev.stave.data.SettingsStore
import dev.stave.lyrics.LyricsRepository
import dev.stave.lyrics.LyricsViewModel
import dev.stave.playback.LocalPlaybackGate
import dev.stave.playlist.M3uPlaylistStore
import dev.stave.playlist.M3uPlaylistWriter
import dev.stave.ui.albuminfo.AlbumInfoViewModel
import dev.stave.ui.browse.BrowseViewModel
import dev.stave.ui.events.UiEvents
import dev.stave.ui.nowplaying.NowPlayingViewModel
import dev.stave.ui.servers.ServersViewModel
import dev.stave.upnp.AlbumInfoLoader
import dev.stave.upnp.AudioMetadataReader
import dev.stave.upnp.ContentDirectoryClient
import dev.stave.upnp.DidlParser
import dev.stave.upnp.MediaCollector
import dev.stave.upnp.MinimServerControl

import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/** Shared Koin bindings, all registered as singletons. */
val sharedModule: Module = module {
    singleOf(::DidlParser)
    // Each bare get() is resolved by the constructor parameter's type, so declaration order inside
    // the module does not matter.
    single { ContentDirectoryClient(get(), get(), get()) }
    singleOf(::MediaCollector)
    singleOf(::M3uPlaylistWriter)
    single { M3uPlaylistStore() }
    // Album-info side panel. The external-calls setting is re-read on every call so a
    // toggle applies live.
    singleOf(::AudioMetadataReader)
    single {
        // The SettingsStore is looked up once, when the loader is built; only its value is read on
        // each call.
        val settings: SettingsStore = get()
        AlbumInfoLoader(reader = get(), allowExternalCalls = { settings.allowExternalCalls.value })
    }
    single { AlbumInfoViewModel(get()) }
    single { LyricsRepository(get()) }
    single { SettingsStore() }
    single { SessionStore() }
    single { SearchHistoryStore() }
    single { UiEvents() }
    single { LocalPlaybackGate(get(), get()) }
    single {
        BrowseViewModel(
            get(), get(), get(), get(), get(), get(),
        )
    }
    // Any two parameters of the same type receive the same singleton instance.
    single { NowPlayingViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single { MinimServerControl(get()) }
    single { ServersViewModel(get(), get(), get()) }
    single { LyricsViewModel(get(), get(), get(), get()) }
}
