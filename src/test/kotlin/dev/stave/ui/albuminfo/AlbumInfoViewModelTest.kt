/*
 * Checks where a track's album notes come from: its embedded comment tag first, then a text file
 * next to it, and empty when neither exists, all with external calls switched off.
 */
package dev.stave.ui.albuminfo

import dev.stave.data.SettingsStore
import dev.stave.testing.Stubs
import dev.stave.testing.stubTracks
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AlbumInfoViewModelTest {
    @Test
    fun `J19 album notes from the comment tag or a txt beside the track, else empty, with external calls off`() = Stubs.stave {
        val tracks = stubTracks()
        val settings = get<SettingsStore>()
        val vm = get<AlbumInfoViewModel>()
        fun notesOf(title: String): AlbumInfoState {
            vm.load(tracks.single { it.title == title })
            // Returns the first state after load() that is not Loading, or throws after 20 s.
            return runBlocking { withTimeout(20_000) { vm.state.first { it != AlbumInfoState.Loading } } }
        }
        // The media server is on the LAN, so the external-calls gate lets it through.
        runBlocking { settings.setAllowExternalCalls(false) }
        try {
            // Dew has both a COMMENT tag (read over HTTP Range) and a .txt: the tag wins.
            assertEquals(AlbumInfoState.Loaded("Recorded in one take."), notesOf("Dew"))
            assertEquals(AlbumInfoState.Loaded("Sunrise opens Morning Light: one held A, recorded at dawn."), notesOf("Sunrise"))
            assertEquals(AlbumInfoState.Empty, notesOf("Neon Road"))
        } finally {
            // The reset and the restored setting run even when an assertion fails, so whatever
            // reads the setting next finds external calls on again.
            vm.reset()
            runBlocking { settings.setAllowExternalCalls(true) }
        }
    }
}
