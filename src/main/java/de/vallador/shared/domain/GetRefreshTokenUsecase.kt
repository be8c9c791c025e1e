/*
 * Passes on the user repository's refresh token flow unchanged; emitted values may be null.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.UserRepository
import kotlinx.coroutines.flow.Flow

class GetRefreshTokenUsecase(private val userRepository: UserRepository) {
    operator fun invoke(): Flow<String?> = userRepository.refreshTokenFlow
}
