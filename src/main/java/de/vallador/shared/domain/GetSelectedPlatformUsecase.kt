/*
 * Maps the stored platform data flow, filling a missing short name from the platform info lookup
 * and leaving null platforms and set short names as they are.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.repository.UserRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class GetSelectedPlatformUsecase(
    private val userRepository: UserRepository,
    val getPlatformInfoUsecase: GetPlatformInfoUsecase,
) {
    operator fun invoke(): Flow<PlatformData?> = userRepository.platformDataFlow.map { platform ->
        platform?.let {
            if (it.shortName == null) {
                // Evaluated again on each emission that lacks a short name.
                it.copy(shortName = getPlatformInfoUsecase()?.shortName)
            } else it
        }
    }
}
