package de.vallador.shared.platform

/**
 * A single close operation, returned by CStateFlow.watch to stop watching.
 */
interface Closeable {
    fun close()
}
