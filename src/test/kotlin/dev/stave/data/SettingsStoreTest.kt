/*
 * Writes settings through one SettingsStore on a temporary folder, then opens a second store on
 * the same folder and checks that every value came back.
 */
package dev.stave.data

import dev.stave.domain.model.MetadataField
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SettingsStoreTest {
    @Test
    fun `J20 settings set through the store come back when a new store reads the same folder`(@TempDir dir: File) = runBlocking {
        // The test relies on each setter having written to the folder by the time it returns,
        // because the second store only reads from disk.
        val set = SettingsStore(dir)
        set.setReplayGainMode(ReplayGainMode.ALBUM)
        set.setReplayGainPreAmpDb(-4.5f)
        // Adding two genres and removing one checks that removals are saved too. Only "Jazz" must
        // remain.
        set.addExcludedGenre("Jazz")
        set.addExcludedGenre("Blues")
        set.removeExcludedGenre("Blues")
        set.setVolumeScrollStep(12)
        set.setLyricsOffsetMs(-300)
        set.setAllowExternalCalls(false)
        set.setRendererBroadcastEnabled(true)
        set.setRendererFriendlyName("Den")
        set.setDisplayFontFamily(SettingsStore.FONT_FAMILY_INTER)
        set.setFontScalePercent(125)
        set.setMusicnowStatusUrl("http://radio.example/status")
        set.setLyricsBaseUrl("http://lyrics.example")
        // One field is turned on and one off. The expected set below is the defaults plus CHANNELS
        // minus COMPOSER.
        set.setMetadataFieldEnabled(MetadataField.CHANNELS, true)
        set.setMetadataFieldEnabled(MetadataField.COMPOSER, false)

        val read = SettingsStore(dir)
        assertEquals(ReplayGainMode.ALBUM, read.replayGainMode.value)
        assertEquals(-4.5f, read.replayGainPreAmpDb.value)
        assertEquals(setOf("Jazz"), read.randomExcludedGenres.value)
        assertEquals(12, read.volumeScrollStep.value)
        assertEquals(-300, read.lyricsOffsetMs.value)
        assertEquals(false, read.allowExternalCalls.value)
        assertEquals(true, read.rendererBroadcastEnabled.value)
        assertEquals("Den", read.rendererFriendlyName.value)
        assertEquals(SettingsStore.FONT_FAMILY_INTER, read.displayFontFamily.value)
        assertEquals(125, read.fontScalePercent.value)
        assertEquals("http://radio.example/status", read.musicnowStatusUrl.value)
        assertEquals("http://lyrics.example", read.lyricsBaseUrl.value)
        assertEquals(MetadataField.defaults + MetadataField.CHANNELS - MetadataField.COMPOSER, read.enabledMetadataFields.value)
    }
}
