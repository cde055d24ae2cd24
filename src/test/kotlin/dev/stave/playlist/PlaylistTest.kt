/*
 * Saves the playing queue to an M3U file and to the library. It then reloads the queue from the
 * file, appends the library copy, and deletes it. await polls, because the files are written on
 * the IO dispatcher.
 */
package dev.stave.playlist

import dev.stave.testing.Stubs
import dev.stave.testing.await
import dev.stave.testing.stubTracks
import dev.stave.ui.nowplaying.NowPlayingViewModel
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class PlaylistTest {
    @Test
    fun `J11 a saved queue loads back, quick-saves to the library, lists, appends and deletes`(): Unit = Stubs.playing {
        val album = stubTracks().filter { it.album == "Pure Frequencies" }
        val vm = get<NowPlayingViewModel>()
        val store = get<M3uPlaylistStore>()
        // Emptying the library first lets singleOrNull below find the quick-saved playlist alone.
        runBlocking { store.listLibrary().forEach { store.delete(it.file) } }
        vm.playTracks(album, 0)
        vm.state.await { it.queue == album }

        // Deleting the old file makes the isFile wait see this run's write.
        val file = File("target/np-queue.m3u").absoluteFile.also { it.delete() }
        vm.saveQueueTo(file)
        vm.quickSaveToLibrary()
        val saved = await { runBlocking { vm.listLibraryPlaylists() }.singleOrNull() }
        // The quick-save name is the album artist and the album, joined by " - ".
        assertEquals("The Sine Waves - Pure Frequencies", saved.displayName)
        await { file.takeIf { it.isFile } }

        vm.clearQueue()
        vm.state.await { it.queue.isEmpty() }
        vm.loadFromPlaylist(file)
        val loaded = vm.state.await { it.queue.isNotEmpty() }.queue
        // Only the URL and title are compared for the tracks loaded from the file.
        assertEquals(album.map { it.resourceUrl to it.title }, loaded.map { it.resourceUrl to it.title })
        vm.appendPlaylist(saved.file)
        // Appending the saved playlist to the loaded queue doubles the list of URLs.
        vm.state.await { it.queue.map { t -> t.resourceUrl } == (album + album).map { t -> t.resourceUrl } }

        assertTrue(runBlocking { store.delete(saved.file) })
        assertEquals(emptyList(), runBlocking { vm.listLibraryPlaylists() })
    }

    /** Polls [value] until it is non-null (files are written on the IO dispatcher). */
    private fun <T : Any> await(value: () -> T?): T {
        // 100 tries with 50 ms between them is about 5 s. After that, one last read is made, and
        // checkNotNull throws if it is still null.
        repeat(100) { value()?.let { return it }; Thread.sleep(50) }
        return checkNotNull(value())
    }
}
