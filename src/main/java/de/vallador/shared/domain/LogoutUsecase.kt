/*
 * Logs the user out through UserRepository, suspending until the call returns.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.UserRepository

class LogoutUsecase(
    private val userRepository: UserRepository
) {
    suspend operator fun invoke() = userRepository.logout()
}
