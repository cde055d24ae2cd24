package dev.stave.ui.albuminfo

import androidx.lifecycle.ViewModel
import dev.stave.domain.model.DidlItem
import dev.stave.ui.safeLaunch
import dev.stave.upnp.AlbumInfoLoader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads album notes for a track through [AlbumInfoLoader]; each [load] call cancels the
 * previous job.
 */
class AlbumInfoViewModel(private val loader: AlbumInfoLoader) : ViewModel() {

    private val _state = MutableStateFlow<AlbumInfoState>(AlbumInfoState.Idle)
    val state: StateFlow<AlbumInfoState> = _state.asStateFlow()

    private var job: Job? = null

    /** Loads notes for [track]. A second call mid-flight cancels the first rather than letting
     * two lookups race to write [state]. */
    fun load(track: DidlItem.Track) {
        // Cancelled before Loading is set, so the old job is stopped before this call takes over
        // state.
        job?.cancel()
        _state.value = AlbumInfoState.Loading
        job = safeLaunch {
            val text = try {
                loader.load(track.resourceUrl)
            } catch (cause: CancellationException) {
                // Rethrown so a cancel from a newer load or reset ends this job instead of
                // becoming Empty and overwriting state.
                throw cause
            } catch (cause: Exception) {
                // A failed lookup is treated like one that found nothing.
                System.err.println("[Midebex] album notes lookup failed: ${cause::class.java.simpleName}: ${cause.message}")
                null
            }
            // A failed lookup (null) and blank text both end as Empty.
            _state.value = if (text.isNullOrBlank()) AlbumInfoState.Empty else AlbumInfoState.Loaded(text)
        }
    }

    /** Abandons any in-flight load and returns to [AlbumInfoState.Idle]. */
    fun reset() {
        job?.cancel()
        job = null
        _state.value = AlbumInfoState.Idle
    }
}
