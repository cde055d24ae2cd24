/*
 * Changes three settings and checks that the things reading them react: the random albums from the
 * ContentDirectory client, the volume handed to libVLC, and the drawn height of a tab label. The
 * settings are first set to known values, and finally reset in finally whatever the outcome. The
 * ReplayGain check loads a track without playing it, then polls the local renderer's applied
 * volume until it matches the expected gain.
 */
package dev.stave.ui.settings

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import dev.stave.data.ReplayGainMode
import dev.stave.data.SettingsStore
import dev.stave.domain.renderer.Renderer
import dev.stave.playback.VlcjLocalRenderer
import dev.stave.testing.Stubs
import dev.stave.testing.awaitServer
import dev.stave.testing.stubTracks
import dev.stave.ui.StaveApp
import dev.stave.upnp.BrowseResult
import dev.stave.upnp.ContentDirectoryClient
import dev.stave.upnp.UpnpServiceHolder
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin

class SettingsEffectsTest {
    @Test
    fun `J20 an excluded genre, the ReplayGain mode and the font scale change what reads them`() = Stubs.stave {
        val settings = get<SettingsStore>()
        val tracks = stubTracks()
        val udn = get<UpnpServiceHolder>().awaitServer(Stubs.MEDIA_SERVER).udn
        val cd = get<ContentDirectoryClient>()
        // The cast to Success makes a failed browse fail the test with ClassCastException. The set
        // ignores the random order.
        fun randomAlbums() = runBlocking { (cd.randomAlbums(udn, 10) as BrowseResult.Success).items.map { it.title }.toSet() }
        // Polls every 50 ms, for at most 10 s, for values that change asynchronously.
        fun waitFor(test: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!test()) delay(50) } }

        runBlocking {
            settings.removeExcludedGenre("Electronic")
            settings.setReplayGainMode(ReplayGainMode.OFF)
            settings.setReplayGainPreAmpDb(-6f)
            settings.setFontScalePercent(100)
        }
        try {
            assertEquals(setOf("Morning Light", "Night Drive", "Pure Frequencies", "Blue Hour"), randomAlbums())
            runBlocking { settings.addExcludedGenre("Electronic") }
            assertEquals(setOf("Morning Light", "Blue Hour"), randomAlbums())

            val local = get<VlcjLocalRenderer>()
            // Loading with autoplay off puts a track into libVLC, so a volume is applied without
            // anything playing.
            runBlocking { get<Renderer>().load(listOf(tracks.first()), 0, autoplay = false) }
            val volume = local.state.value.volumePercent
            // Waits for the baseline, where no gain changes the volume yet.
            waitFor { local.appliedVolume == volume }
            runBlocking { settings.setReplayGainMode(ReplayGainMode.TRACK) } // no gain tag: the -6 dB pre-amp alone
            // -6 dB is 10^(-6/20) ≈ 0.501 as an amplitude factor, so a volume of 100 becomes 50.1,
            // which rounds to 50.
            val expected = (volume * 10.0.pow(-6 / 20.0)).roundToInt()
            waitFor { local.appliedVolume == expected }

            val atDefault = settingsTabHeight()
            runBlocking { settings.setFontScalePercent(150) }
            // At 150% the label must be more than 1.4 times its height at 100%.
            assertTrue(settingsTabHeight() > atDefault * 1.4f)
        } finally {
            runBlocking {
                settings.removeExcludedGenre("Electronic")
                settings.setReplayGainMode(ReplayGainMode.OFF)
                settings.setReplayGainPreAmpDb(3f)
                settings.setFontScalePercent(100)
            }
        }
    }

    /** Height of the "Settings" tab's text in the window's content as StaveApp draws it. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun Koin.settingsTabHeight(): Float {
        // An off-screen 1100×800 scene renders the whole app from this Koin graph. close() in
        // finally frees it even when the text node is not found.
        val scene = ImageComposeScene(1100, 800) { StaveApp(this) }
        try {
            scene.render()
            // Unmerged semantics are searched so that the text node itself, not a merged parent,
            // gives the height. first() throws if no node shows the text.
            return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
                .first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Settings" } == true }
                .size.height.toFloat()
        } finally {
            scene.close()
        }
    }
}
