/*
 * Wraps a MutableStateFlow so it can be used through the CStateFlow base type. Each member passes
 * straight to the wrapped flow, so writes through value, emit or compareAndSet change the same
 * state that readers of origin see.
 */
package de.vallador.shared.platform

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CMutableStateFlow<T : Any>(private val origin: MutableStateFlow<T>) : CStateFlow<T>(origin), MutableStateFlow<T> {
    override var value: T
        get() = origin.value
        set(value) { origin.value = value }

    @ExperimentalCoroutinesApi
    override val replayCache: List<T>
        get() = origin.replayCache

    override fun compareAndSet(expect: T, update: T): Boolean = origin.compareAndSet(expect, update)

    @ExperimentalCoroutinesApi
    override fun resetReplayCache() = origin.resetReplayCache()

    @ExperimentalCoroutinesApi
    override val subscriptionCount: StateFlow<Int>
        get() = origin.subscriptionCount

    override suspend fun emit(value: T) = origin.emit(value)

    @ExperimentalCoroutinesApi
    override fun tryEmit(value: T) = origin.tryEmit(value)

    /**
     * Builds a new MutableStateFlow holding the given initial value.
     */
    constructor(value: T) : this(MutableStateFlow(value))
}
