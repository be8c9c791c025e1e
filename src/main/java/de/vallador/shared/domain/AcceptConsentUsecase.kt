/*
 * Records the user's consent approval through UserRepository, suspending until the call returns.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.UserRepository

class AcceptConsentUsecase(
    private val userRepository: UserRepository
) {
    suspend operator fun invoke() = userRepository.approveConsent()
}
