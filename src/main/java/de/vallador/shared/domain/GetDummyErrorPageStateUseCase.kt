/*
 * Exposes the settings flow for the dummy error page switch, which
 * UpdateDummyErrorPageStateUseCase writes.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.SettingsRepository
import kotlinx.coroutines.flow.Flow

class GetDummyErrorPageStateUseCase(
    private val settingsRepository: SettingsRepository
) {
    operator fun invoke(): Flow<Boolean> = settingsRepository.dummyErrorPageStateFlow
}
