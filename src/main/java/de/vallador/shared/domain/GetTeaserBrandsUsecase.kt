/*
 * Suspends on the user repository's request for the teaser brands and returns the list as given.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.network.platform.BrandDTO
import de.vallador.shared.data.repository.UserRepository

class GetTeaserBrandsUsecase(
    private val userRepository: UserRepository
) {
    suspend operator fun invoke(): List<BrandDTO> = userRepository.getTeaserBrands()
}
