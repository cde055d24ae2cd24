package dev.stave.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * `viewModelScope.launch` with an exception handler attached, so an exception thrown in the
 * coroutine is logged to stderr instead of propagating uncaught.
 */
fun ViewModel.safeLaunch(block: suspend CoroutineScope.() -> Unit): Job =
    viewModelScope.launch(viewModelExceptionHandler, block = block)

/**
 * One stateless handler serves every safeLaunch call. It only sees uncaught failures; cancelling
 * the coroutine never reaches it.
 */
private val viewModelExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    System.err.println(
        "[Midebex] ViewModel coroutine threw (${throwable::class.java.simpleName}):",
    )
    throwable.printStackTrace(System.err)
}
