package dev.stave.lyrics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.stave.cast.raw.CastObserverApi
import dev.stave.data.SettingsStore
import dev.stave.domain.model.DidlItem
import dev.stave.domain.renderer.PlaybackState
import dev.stave.domain.renderer.Renderer
import dev.stave.ui.safeLaunch
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class LyricsViewModel(
    private val repository: LyricsRepository,
    private val renderer: Renderer,
    private val rawCast: CastObserverApi,
    private val settings: SettingsStore,
) : ViewModel() {

    private val _track = MutableStateFlow<DidlItem.Track?>(null)
    private val _result = MutableStateFlow<LyricsResult>(LyricsResult.Loading)

    // Drive the position from the raw cast observer's playback state while observing,
    // otherwise from the local renderer.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val effectiveState: Flow<PlaybackState> = rawCast.observing.flatMapLatest { obs ->
        if (obs) rawCast.playbackState else renderer.state
    }

    val state: StateFlow<LyricsUiState> = combine(
        _track, _result, effectiveState, settings.lyricsOffsetMs,
    ) { track, result, playback, offsetMs ->
        val idx = if (result is LyricsResult.Loaded) {
            val pos = playback.position.inWholeMilliseconds
            // Subtracting the offset shifts the lookup time: at position 10000 ms with a 500 ms
            // offset, lines are matched at 9500 ms, so a positive offset highlights lines later.
            indexFor(result.synced, pos - offsetMs)
        } else -1
        LyricsUiState(track = track, result = result, currentLineIndex = idx)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, LyricsUiState())

    // followJob follows the current track; fetchJob is the single active fetch, which each
    // new fetch cancels. The generation counter keeps stale results from being published.
    private var followJob: Job? = null
    private var fetchJob: Job? = null
    private val generation = AtomicLong(0)

    private fun startFetch(track: DidlItem.Track, fetch: suspend () -> LyricsResult) {
        fetchJob?.cancel()
        // Each fetch captures its own generation, so only the newest one can publish.
        val gen = generation.incrementAndGet()
        // Track and Loading are set before the launch, so the old result is never shown with the
        // new track.
        _track.value = track
        _result.value = LyricsResult.Loading
        fetchJob = safeLaunch {
            val result = fetch()
            if (generation.get() == gen) _result.value = result   // stale-result guard
        }
    }

    /**
     * Follow the current track while the lyrics view is open, opening each newly current
     * track; tears down on null (stop).
     */
    fun openForCurrent() {
        // Cancelling first keeps a single collector following the track.
        followJob?.cancel()
        followJob = safeLaunch {
            effectiveState
                .map { it.current }
                .distinctUntilChanged { a, b -> a?.id == b?.id }
                .collect { track ->
                    if (track == null) {
                        // Renderer stopped: drop any in-flight fetch and clear so a later
                        // resume can't reattach the old track with a stale result.
                        fetchJob?.cancel()
                        // Bumping the generation makes any fetch still finishing fail its guard,
                        // even if it completes before cancellation takes effect.
                        generation.incrementAndGet()
                        _track.value = null
                        _result.value = LyricsResult.NotFound
                    } else {
                        open(track)
                    }
                }
        }
    }

    /** Open lyrics for [track], cancelling any in-flight fetch so the new track wins. */
    fun open(track: DidlItem.Track) = startFetch(track) { repository.fetch(track) }
    fun close() {
        followJob?.cancel(); followJob = null
        fetchJob?.cancel(); fetchJob = null
        generation.incrementAndGet()
        // Clear so reopening can never flash the previous song's lyrics before the new track resolves.
        _track.value = null
        // Close resets to Loading, while a stop sets NotFound.
        _result.value = LyricsResult.Loading
    }

    /** Force a fresh fetch for the current track. */
    fun refresh() {
        // Without a current track there is nothing to refresh, so this does nothing.
        val track = _track.value ?: return
        startFetch(track) { repository.fetchFresh(track, true) }
    }

    /** Index of the last line with start <= [millis], or -1 (before the first line). */
    private fun indexFor(lines: List<LrcLine>, millis: Long): Int {
        if (lines.isEmpty()) return -1
        var lo = 0; var hi = lines.size - 1; var ans = -1
        while (lo <= hi) {
            // Unsigned shift halves the sum without overflowing into a negative index.
            val mid = (lo + hi) ushr 1
            // Record the candidate and search right for a later match: with starts 0, 5000 and
            // 9000 ms and millis 7000, the answer is 1.
            if (lines[mid].start.inWholeMilliseconds <= millis) { ans = mid; lo = mid + 1 } else hi = mid - 1
        }
        return ans
    }
}
