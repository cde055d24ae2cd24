package dev.stave.lyrics

import dev.stave.data.SettingsStore
import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.Renderer
import dev.stave.testing.Stubs
import dev.stave.testing.stubTracks
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class LyricsViewModelTest {
    @Test
    fun `J18 lyrics from the sidecar or the lyrics service, the line follows position and offset, then the cache answers`() = Stubs.stave {
        val tracks = stubTracks()
        fun track(title: String) = tracks.single { it.title == title }
        val settings = get<SettingsStore>()
        val repository = get<LyricsRepository>()
        val vm = get<LyricsViewModel>()
        runBlocking {
            settings.setLyricsBaseUrl(Stubs.lyricsService())
            settings.setLyricsOffsetMs(0)
            settings.setAllowExternalCalls(true)
        }
        // An empty cache forces the first lookups to go to the sidecar and the service.
        repository.cacheDir.listFiles()?.forEach { it.delete() }
        File(repository.cacheDir.parentFile, "lyrics-export").deleteRecursively()
        // The program calls the view model from the UI thread.
        fun onMain(block: () -> Unit) = runBlocking(Dispatchers.Main) { block() }
        // By default, waits until the state shows this track with a result other than Loading, for
        // up to 20 s.
        fun awaitState(track: DidlItem.Track, test: (LyricsUiState) -> Boolean = { it.result != LyricsResult.Loading }) =
            runBlocking { withTimeout(20_000) { vm.state.first { it.track?.id == track.id && test(it) } } }

        // Sunrise has an .lrc beside it on the media server (the lyrics service holds none for it).
        val sunrise = track("Sunrise")
        val renderer = get<Renderer>()
        // The track is loaded without autoplay, so the position is set by seekTo.
        runBlocking { renderer.load(listOf(sunrise), 0, autoplay = false) }
        onMain { vm.openForCurrent() }
        val sidecar = assertIs<LyricsResult.Loaded>(awaitState(sunrise).result)
        assertEquals("First light on the hill", sidecar.synced.first().text)
        runBlocking { renderer.seekTo(2_500.milliseconds) }
        awaitState(sunrise) { it.currentLineIndex == 2 } // the line from 2.4 s
        // A positive offset moves the lookup earlier: 2500 - 200 = 2300 ms, which falls before the
        // line that starts at 2.4 s.
        runBlocking { settings.setLyricsOffsetMs(200) }
        awaitState(sunrise) { it.currentLineIndex == 1 } // looked up at 2.3 s
        onMain { vm.close() }

        val dew = track("Dew")
        onMain { vm.open(dew) }
        val served = assertIs<LyricsResult.Loaded>(awaitState(dew).result)
        assertEquals(listOf("Drops on the window", "A third above the sun", "Gone by noon"), served.synced.map { it.text })

        val unknown = track("Round Midnight Sine")
        onMain { vm.open(unknown) }
        assertEquals(LyricsResult.NotFound, awaitState(unknown).result)

        // With the service unreachable and the .lrc export gone, the cached lyrics still come back.
        File(repository.cacheDir.parentFile, "lyrics-export").deleteRecursively()
        // Points the service at a closed local port so only the cache can answer.
        runBlocking { settings.setLyricsBaseUrl("http://127.0.0.1:1") }
        // The cached result must equal what the service returned earlier.
        assertEquals(served, runBlocking { repository.fetch(dew) })
        onMain { vm.close() }
    }
}
