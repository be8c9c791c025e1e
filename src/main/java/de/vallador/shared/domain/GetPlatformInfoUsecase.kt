/*
 * Asks the platform repository for the platform info and returns its result unchanged, including
 * null.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.network.platform.PlatformInfo
import de.vallador.shared.data.repository.PlatformRepository

class GetPlatformInfoUsecase(
    private val platformRepository: PlatformRepository
) {
    /**
     * Refreshes the stored platform with its info from the server.
     */
    suspend operator fun invoke(): PlatformInfo? = platformRepository.getPlatformInfo()
}
