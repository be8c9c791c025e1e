/*
 * Wraps a collector so that each non-null emitted string is replaced by the result of
 * repository.checkAndGetCookie(). A null value is forwarded as null.
 */
package de.vallador.shared.data.repository

import kotlinx.coroutines.flow.FlowCollector

class UserRepositoryMapCollector<T>(
    private val collector: FlowCollector<Any?>,
    private val repository: UserRepository
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(
            (value as String?)
                ?.let {
                    repository.checkAndGetCookie()
                }
        )
    }
}
