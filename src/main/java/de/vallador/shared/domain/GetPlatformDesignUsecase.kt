/*
 * Returns the platform design from the repository and, only once that call has returned (even with
 * null), asks the user repository to reload platform data.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.network.platform.PlatformDesignDTO
import de.vallador.shared.data.repository.PlatformRepository
import de.vallador.shared.data.repository.UserRepository

class GetPlatformDesignUsecase(
    private val userRepository: UserRepository,
    private val platformRepository: PlatformRepository
) {
    suspend operator fun invoke(): PlatformDesignDTO? =
        platformRepository.getPlatformDesign().also { userRepository.reloadPlatformData() }
}
