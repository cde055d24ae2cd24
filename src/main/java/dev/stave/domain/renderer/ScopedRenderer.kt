package dev.stave.domain.renderer

/**
 * Optional capability: a renderer whose resources can be released
 * with `detach()`.
 */
interface ScopedRenderer : Renderer {
    /**
     * Not a suspend function, so callers outside coroutines can release resources.
     */
    fun detach()
}
