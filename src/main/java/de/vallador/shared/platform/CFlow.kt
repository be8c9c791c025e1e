/*
 * Lets callers without coroutines observe a Flow. The watch method collects values on the Main
 * dispatcher and calls the block for each one, then returns a Closeable whose close cancels that
 * collection.
 */
package de.vallador.shared.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal fun <T> Flow<T>._watch(block: (T) -> Unit): Closeable {
    // Each watch gets its own job, so closing one watcher leaves the others running.
    val job = Job()

    onEach { block(it) }
        .launchIn(CoroutineScope(Dispatchers.Main + job))

    return object : Closeable {
        override fun close() {
            job.cancel()
        }
    }
}

fun <T> Flow<T>.wrap() = CFlow(this)

/**
 * A Flow that callers without coroutine support can observe through watch.
 */
class CFlow<T>(private val origin: Flow<T>) : Flow<T> by origin {
    fun watch(block: (T) -> Unit): Closeable = _watch(block)
}
