package dev.stave.ui.nowplaying

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.stave.data.SettingsStore
import dev.stave.domain.PartyMode
import dev.stave.domain.model.DidlItem
import dev.stave.domain.model.MetadataField
import dev.stave.lyrics.LyricsPanel
import dev.stave.playback.LocalPlaybackGate
import dev.stave.playlist.M3uPlaylistStore
import dev.stave.ui.albuminfo.AlbumInfoPanel
import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.launch
import org.koin.core.Koin

/** The current track, transport, volume, sleep timer, party mode, playlists and the queue. */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalLayoutApi::class)
@Composable
fun NowPlayingScreen(koin: Koin) {
    val vm = remember { koin.get<NowPlayingViewModel>() }
    val settings = remember { koin.get<SettingsStore>() }
    val store = remember { koin.get<M3uPlaylistStore>() }
    val s by vm.tvState.collectAsState()
    val observing by vm.observing.collectAsState()
    val observedTrack by vm.tvTrack.collectAsState()
    val followEmpty by vm.followEmptyLabel.collectAsState()
    val fields by settings.enabledMetadataFields.collectAsState()
    val preferred by settings.preferredServerUdn.collectAsState()
    val sleepLeft by vm.sleepTimerMinutesLeft.collectAsState()
    val scope = rememberCoroutineScope()
    var showLyrics by remember { mutableStateOf(false) }
    var showNotes by remember { mutableStateOf(false) }
    var seeking by remember { mutableStateOf<Float?>(null) }
    var volume by remember { mutableStateOf<Float?>(null) }
    var path by remember { mutableStateOf(File(System.getProperty("user.home"), "queue.m3u").path) }
    var listed by remember { mutableStateOf(0) }
    val playlists by produceState(emptyList(), listed) { value = vm.listLibraryPlaylists() }
    val track = if (observing) observedTrack else s.current

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The controls scroll at large text sizes, so the queue below keeps its room.
        Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Now Playing", style = MaterialTheme.typography.headlineSmall)
                OutlinedButton(onClick = { showLyrics = !showLyrics }) { Text("Lyrics") }
                OutlinedButton(onClick = { showNotes = !showNotes }) { Text("Album notes") }
                OutlinedButton(onClick = { preferred?.let { vm.loadRandomTracks(it, PartyMode.TRACK_COUNT) } }, enabled = preferred != null) {
                    Text("Party mode")
                }
            }
            if (track == null) {
                Text("Nothing playing.")
            } else {
                Text(MetadataField.entries.filter { it in fields }.mapNotNull { f -> f.valueOf(track)?.let { "${f.label}: $it" } }.joinToString("    "), style = MaterialTheme.typography.titleMedium)
            }
            followEmpty?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val total = s.duration.inWholeMilliseconds.toFloat()
                // A finished last track shows the bar filled to the end.
                val position = if (s.isAtTrackEnd) s.duration else s.position
                Text(clock(seeking?.toLong()?.milliseconds ?: position))
                Slider(
                    value = seeking ?: position.inWholeMilliseconds.toFloat().coerceIn(0f, total.coerceAtLeast(0f)),
                    onValueChange = { seeking = it },
                    onValueChangeFinished = { seeking?.let { vm.seekTo(it.toLong().milliseconds) }; seeking = null },
                    valueRange = 0f..total.coerceAtLeast(1f),
                    enabled = total > 0f,
                    modifier = Modifier.weight(1f),
                )
                Text(clock(s.duration))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { vm.previous() }) { Text("Previous") }
                Button(onClick = vm::togglePlay) { Text(if (s.isPlaying) "Pause" else "Play") }
                OutlinedButton(onClick = { vm.stop() }) { Text("Stop") }
                OutlinedButton(onClick = { vm.next() }) { Text("Next") }
                TextButton(onClick = { vm.cycleRepeat() }) { Text("Repeat: ${s.repeatMode.name.lowercase()}") }
                TextButton(onClick = { vm.toggleShuffle() }) { Text("Shuffle: ${if (s.shuffleEnabled) "on" else "off"}") }
                Text("Volume ${volume?.toInt() ?: s.volumePercent}")
                Slider(
                    value = volume ?: s.volumePercent.toFloat(),
                    onValueChange = { volume = it },
                    onValueChangeFinished = { volume?.let { vm.setVolume(it.toInt()) }; volume = null },
                    valueRange = 0f..100f,
                    modifier = Modifier.width(180.dp).onPointerEvent(PointerEventType.Scroll) { e ->
                        vm.bumpVolume(if (e.changes.first().scrollDelta.y < 0) 1 else -1)
                    },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Sleep timer")
                listOf(15, 30, 60).forEach { m -> TextButton(onClick = { vm.startSleepTimer(m) }) { Text("$m min") } }
                sleepLeft?.let { m ->
                    Text("$m min left")
                    TextButton(onClick = vm::cancelSleepTimer) { Text("Cancel") }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(path, { path = it }, label = { Text("Playlist file") }, singleLine = true, modifier = Modifier.width(360.dp))
                OutlinedButton(onClick = { vm.saveQueueTo(File(path)) }) { Text("Save queue to file") }
                OutlinedButton(onClick = { vm.loadFromPlaylist(File(path)) }) { Text("Load file") }
                OutlinedButton(onClick = { scope.launch { vm.quickSaveToLibrary().join(); listed++ } }) { Text("Quick save to library") }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Queue (${s.queue.size})", style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { vm.clearQueue() }) { Text("Clear queue") }
                }
                LazyColumn {
                    itemsIndexed(s.queue) { i, t ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${i + 1}. ${t.title}" + (t.artist?.let { " \u2014 $it" } ?: ""),
                                fontWeight = if (i == s.queueIndex) FontWeight.Bold else null,
                                color = if (i == s.queueIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
                                modifier = Modifier.weight(1f).clickable { vm.skipToQueueItem(i) },
                            )
                            TextButton(onClick = { vm.moveInQueue(i, i - 1) }, enabled = i > 0) { Text("Up") }
                            TextButton(onClick = { vm.moveInQueue(i, i + 1) }, enabled = i < s.queue.lastIndex) { Text("Down") }
                            TextButton(onClick = { vm.removeFromQueue(i) }) { Text("Remove") }
                        }
                    }
                }
            }
            // the lyrics and album notes panels take the playlists' place while they are open
            Column(Modifier.width(360.dp).fillMaxHeight()) {
                if (showLyrics) Column(Modifier.weight(1f)) { LyricsPanel(koin) { showLyrics = false } }
                if (showNotes) Column(Modifier.weight(1f)) { AlbumInfoPanel(koin) { showNotes = false } }
                if (!showLyrics && !showNotes) {
                    Text("Library playlists", style = MaterialTheme.typography.titleMedium)
                    LazyColumn {
                        items(playlists, key = { it.file.path }) { p ->
                            Column {
                                Text(p.displayName)
                                Row {
                                    TextButton(onClick = { vm.loadPlaylist(p.file) }) { Text("Load") }
                                    TextButton(onClick = { vm.appendPlaylist(p.file) }) { Text("Append") }
                                    TextButton(onClick = { scope.launch { store.delete(p.file); listed++ } }) { Text("Delete") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Asks before local playback ends the Cast session being followed; shown over every screen. */
@Composable
fun LocalPlaybackConfirm(koin: Koin) {
    val gate = remember { koin.get<LocalPlaybackGate>() }
    val visible by gate.confirmVisible.collectAsState()
    if (visible) {
        AlertDialog(
            onDismissRequest = gate::dismiss,
            title = { Text("Play here?") },
            text = { Text("Playing here disconnects from the Cast session you are following.") },
            confirmButton = { Button(onClick = gate::confirm) { Text("Disconnect and play") } },
            dismissButton = { TextButton(onClick = gate::dismiss) { Text("Cancel") } },
        )
    }
}

private fun clock(d: Duration): String = d.inWholeSeconds.let { "%d:%02d".format(it / 60, it % 60) }

/** The track's value for a metadata field; fields without a track property come from its extras. */
private fun MetadataField.valueOf(t: DidlItem.Track): String? = when (this) {
    MetadataField.TITLE -> t.title
    MetadataField.ARTIST -> t.artist
    MetadataField.ALBUM_ARTIST -> t.albumArtist
    MetadataField.ALBUM -> t.album
    MetadataField.COMPOSER -> t.composer
    MetadataField.GENRE -> t.genre
    MetadataField.DATE -> t.date
    MetadataField.TRACK_NUMBER -> t.trackNumber?.toString()
    MetadataField.DISC_NUMBER -> t.discNumber?.toString()
    MetadataField.DURATION -> t.duration?.let(::clock)
    MetadataField.FORMAT -> t.mimeType
    MetadataField.SAMPLE_RATE -> t.sampleFrequency?.let { "$it Hz" }
    MetadataField.BIT_DEPTH -> t.bitsPerSample?.let { "$it bit" }
    MetadataField.BITRATE -> t.bitrate?.toString()
    MetadataField.CHANNELS -> t.channels?.toString()
    MetadataField.FILE_SIZE -> t.size?.toString()
    else -> t.extras.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
}?.takeIf { it.isNotBlank() }
