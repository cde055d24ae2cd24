package dev.stave.domain.renderer

import dev.stave.domain.model.DidlItem
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow

/**
 * Audio-output abstraction.
 *
 *  - [load]/[enqueue]/[playNext] accept [DidlItem.Track]s.
 *  - [skipToQueueItem], [removeFromQueue], [moveInQueue], [clearQueue]
 *    operate on the renderer's queue, which callers can observe through
 *    [state].
 */
interface Renderer {
    /**
     * StateFlow skips values equal to its current one, and PlaybackState is a data class, so
     * identical snapshots aren't re-emitted.
     */
    val state: StateFlow<PlaybackState>

    /**
     * By default loading starts at index 0 with autoplay on.
     */
    suspend fun load(tracks: List<DidlItem.Track>, startIndex: Int = 0, autoplay: Boolean = true)
    suspend fun enqueue(tracks: List<DidlItem.Track>)
    suspend fun playNext(tracks: List<DidlItem.Track>)
    suspend fun skipToQueueItem(index: Int)
    suspend fun removeFromQueue(index: Int)

    /** Move queue item from [from] to position [to]. */
    suspend fun moveInQueue(from: Int, to: Int)

    /** Clear the queue. */
    suspend fun clearQueue()

    suspend fun play()
    suspend fun pause()
    suspend fun stop()
    suspend fun seekTo(position: Duration)
    suspend fun next()
    suspend fun previous()

    /**
     * Same percent scale as PlaybackState.volumePercent, which defaults to 100.
     */
    suspend fun setVolume(volumePercent: Int)
    suspend fun setRepeatMode(mode: RepeatMode)
    suspend fun setShuffle(enabled: Boolean)
}
