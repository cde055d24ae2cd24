/*
 * Defines what a Cast observer client exposes: read-only StateFlows for observing, playback state,
 * connected device name and session liveness. It also declares suspending playback, volume and
 * queue commands, plus a disconnect that does not suspend.
 */
package dev.stave.cast.raw

import dev.stave.domain.renderer.PlaybackState
import dev.stave.domain.renderer.RepeatMode
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration

/**
 * State and playback controls exposed by a Cast observer client.
 */
interface CastObserverApi {
    val observing: StateFlow<Boolean>
    val playbackState: StateFlow<PlaybackState>
    val connectedDeviceName: StateFlow<String?>
    val sessionLive: StateFlow<Boolean>

    suspend fun play()
    suspend fun pause()
    suspend fun stop()
    suspend fun next()
    suspend fun previous()
    suspend fun seek(position: Duration)
    suspend fun setVolume(percent: Int)
    suspend fun setRepeatMode(mode: RepeatMode)
    suspend fun setShuffle(on: Boolean)
    suspend fun jumpToQueueItem(index: Int)
    suspend fun requestStatusRefresh()
    fun disconnect()
}
