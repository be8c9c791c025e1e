/*
 * Passes through the platform repository's design flow. Its values may be null, so collectors must
 * handle a missing design.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.PlatformRepository
import de.vallador.shared.ui.main.PlatformDesign
import kotlinx.coroutines.flow.Flow

class GetPlatformDesignDataFlowUsecase(
    private val platformRepository: PlatformRepository
) {
    operator fun invoke(): Flow<PlatformDesign?> = platformRepository.platformDesignFlow
}
