/*
 * Suspends on the user repository's platform search for the query and returns the matching
 * platforms.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.repository.UserRepository

class SearchPlatformUsecase(
    private val userRepository: UserRepository
) {
    suspend operator fun invoke(query: String): List<PlatformData> = userRepository.searchPlatform(query)
}
