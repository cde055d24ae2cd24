package dev.stave.playback

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import uk.co.caprica.vlcj.media.MediaRef
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

/**
 * Playback-event listener: keeps the renderer's state in step with libvlc
 * events, reports errors and applies the pending volume/seek on `playing`.
 */
internal class PlayerEventListener(private val renderer: VlcjLocalRenderer) : MediaPlayerEventAdapter() {
    override fun opening(mp: MediaPlayer) {
        renderer._state.update {
            it.copy(
                isBuffering = true,
            )
        }
    }

    override fun playing(mp: MediaPlayer) {
        // Real success — clear the consecutive-error counter.
        renderer.consecutiveErrors.set(0)
        renderer._state.update {
            it.copy(isPlaying = true, isBuffering = false, isAtTrackEnd = false, error = null)
        }
        val targetVol = renderer.appliedVolume
        // Capture the seek target synchronously, then run the libvlc calls
        // on the player's executor instead of directly inside the event
        // callback.
        val seekTargetMs = renderer.seekOnPlayingMs
        // Volume and seek target are read before submit, so the task uses the values current at
        // this event even if they change before it runs.
        mp.submit {
            runCatching { mp.audio().setVolume(targetVol) }
            // Zero means no pending seek. It is reset after the attempt, even if setTime throws,
            // so a later `playing` (e.g. resume from pause) doesn't seek again.
            if (seekTargetMs > 0L) {
                runCatching { mp.controls().setTime(seekTargetMs) }
                renderer.seekOnPlayingMs = 0L
            }
        }
    }

    override fun paused(mp: MediaPlayer) {
        renderer._state.update { it.copy(isPlaying = false, isBuffering = false) }
    }

    override fun stopped(mp: MediaPlayer) {
        renderer._state.update { it.copy(isPlaying = false, isBuffering = false) }
    }

    override fun buffering(mp: MediaPlayer, newCache: Float) {
        // newCache is a percentage: 42.5 gives buffering true, and only 100 or more clears it.
        renderer._state.update { it.copy(isBuffering = newCache < 100f) }
    }

    override fun finished(mp: MediaPlayer) {
        // Naturally reaching the end — DON'T clear the track. Leave
        // `current` in place so the final track stays on screen. When
        // there's no next/wrap-to-first, mark `isAtTrackEnd` so the
        // progress bar renders filled-to-the-end. position is left
        // untouched.
        val snap = renderer._state.value
        // True when autoNextIndex finds no next index for this position and repeat mode.
        val noNextTrack = renderer.autoNextIndex(snap.queueIndex, snap.repeatMode) == null
        renderer._state.update {
            it.copy(
                isPlaying = false,
                isBuffering = false,
                isAtTrackEnd = noNextTrack || it.isStopped,
            )
        }
        // The advance check is scheduled only when a next index exists, and is given the index of
        // the track that just finished.
        if (!noNextTrack) renderer.scheduleAdvanceCheck(snap.queueIndex)
    }

    override fun lengthChanged(mp: MediaPlayer, newLength: Long) {
        // libvlc reports the length in milliseconds.
        renderer._state.update { it.copy(duration = newLength.toDuration(DurationUnit.MILLISECONDS)) }
    }

    override fun error(mp: MediaPlayer) {
        // Snapshot the "what failed" context before overwriting state, so
        // onPlaybackError gets the track that actually failed to play
        // (not the next one). Message mentions the track name when known.
        val snap = renderer._state.value
        val failedTitle = snap.current?.title?.takeIf { it.isNotBlank() }
        val msg = failedTitle?.let { "Couldn't play \u2018$it\u2019" } ?: "Couldn't play this track"

        renderer._state.update { it.copy(isPlaying = false, isBuffering = false, error = msg) }
        val failedIdx = snap.queueIndex
        // The time is taken here, at the callback, not when the coroutine later runs.
        val failedAt = System.currentTimeMillis()
        // The callback returns without waiting for error handling.
        renderer.scope.launch {
            renderer.onPlaybackError(failedIdx, failedTitle, failedAt)
        }
    }

    override fun mediaChanged(mp: MediaPlayer, media: MediaRef) {
        // Diagnostic: log the first mediaChanged event so we can confirm
        // whether this fires for gapless-boundary crossings.
        if (!renderer.loggedMediaChanged) {
            System.err.println("[Midebex] mediaChanged event fired at least once.")
            renderer.loggedMediaChanged = true
        }
        // Pull the new media's MRL via the player.
        val mrl = runCatching { mp.media().info()?.mrl() }.getOrNull() ?: return
        renderer.onLibvlcMediaChanged(mrl)
    }
}
