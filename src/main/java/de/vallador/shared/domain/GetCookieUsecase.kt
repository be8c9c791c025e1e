/*
 * Builds a flow of cookie strings from the user repository's cookie flow. Each value first passes
 * through UserRepositoryMapCollector and then through CookieFilterCollector, which emits into this
 * flow.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.UserRepository
import de.vallador.shared.data.repository.UserRepositoryMapCollector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

class GetCookieUsecase(
    private val userRepository: UserRepository
) {
    /**
     * Each stored cookie passes the repository check (refreshed when near expiry), then expired
     * cookies become null.
     */
    operator fun invoke(): Flow<String?> = flow {
        // Wraps this flow's own collector, so whatever the filter emits is what callers of invoke
        // receive.
        val cookieFilter = CookieFilterCollector(this)
        userRepository.cookieFlow.collect(
            UserRepositoryMapCollector<String?>(FlowCollector { cookieFilter.emit(it as String?) }, userRepository)
        )
    }
}
