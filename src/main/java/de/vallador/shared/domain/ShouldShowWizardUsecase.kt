/*
 * Asks the user repository once, without a flow, whether the wizard should be shown.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.UserRepository

class ShouldShowWizardUsecase(
    private val userRepository: UserRepository
) {
    operator fun invoke(): Boolean = userRepository.shouldShowWizard()
}
