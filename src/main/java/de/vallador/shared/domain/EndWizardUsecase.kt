/*
 * Ends the setup wizard for the user through UserRepository.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.UserRepository

class EndWizardUsecase(
    private val userRepository: UserRepository
) {
    operator fun invoke() = userRepository.endWizard()
}
