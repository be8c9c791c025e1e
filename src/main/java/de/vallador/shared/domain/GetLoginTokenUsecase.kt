/*
 * Exposes UserRepository's login token flow unchanged for callers to observe.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.UserRepository

class GetLoginTokenUsecase(
    private val userRepository: UserRepository
) {

    operator fun invoke() = userRepository.loginTokenFlow
}
