/*
 * Runs the given suspending action directly in the caller's coroutine and adds nothing else.
 */
package dev.stave.ui.browse

internal suspend fun BrowseViewModel.runPlayNextAction(action: suspend () -> Unit) {
    action()
}
