/*
 * Carries volume into the renderer: VolumePercentCollector forwards each PlaybackState's
 * volumePercent to a downstream collector, such as VolumeCollector, which stores it and applies it
 * to the libvlc player unless released.
 */
package dev.stave.playback

import dev.stave.domain.renderer.PlaybackState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class VolumeCollector(
    private val renderer: VlcjLocalRenderer,
    private val scope: CoroutineScope,
) : FlowCollector<Int> {
    override suspend fun emit(vol: Int) {
        // Stored before the released check so the playing event can reapply this level once
        // playback starts.
        renderer.appliedVolume = vol
        if (!renderer.released) scope.runCatching { renderer.mediaPlayer.audio().setVolume(vol) }
    }
}

internal class VolumePercentCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        downstream.emit(value.volumePercent)
    }
}
