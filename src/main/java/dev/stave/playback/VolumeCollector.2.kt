package dev.stave.playback

import dev.stave.domain.renderer.PlaybackState

import kotlinx.coroutines.flow.FlowCollector

internal class VolumeCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        // The value is forwarded as is, with no clamping to a range here.
        downstream.emit(value.volumePercent)
    }
}
