/*
 * Exposes the user repository's flow that tells whether the consent page should be shown.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.UserRepository
import kotlinx.coroutines.flow.Flow

class ShouldShowConsentUsecase(
    private val userRepository: UserRepository
) {
    operator fun invoke(): Flow<Boolean> = userRepository.shouldShowConsent
}
