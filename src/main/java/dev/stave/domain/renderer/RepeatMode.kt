/*
 * Repeat modes that Renderer.setRepeatMode accepts and PlaybackState reports; OFF is the default.
 */
package dev.stave.domain.renderer

enum class RepeatMode {
    OFF, ALL, ONE
}
