/*
 * Wraps a StateFlow and delegates value, replay cache and collection to it. It adds watch, which
 * hands each value to a callback and returns the Closeable that _watch gives back.
 */
package de.vallador.shared.platform

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

/**
 * A StateFlow that callers without coroutine support can observe through watch.
 */
open class CStateFlow<T : Any>(private val origin: StateFlow<T>) : StateFlow<T> {
    override val value: T
        get() = origin.value

    override val replayCache: List<T>
        get() = origin.replayCache

    override suspend fun collect(collector: FlowCollector<T>): Nothing = origin.collect(collector)

    fun watch(block: (T) -> Unit): Closeable = _watch(block)
}
