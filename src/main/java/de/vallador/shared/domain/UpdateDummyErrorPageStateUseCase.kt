/*
 * Writes the dummy error page switch, which is read back through GetDummyErrorPageStateUseCase.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.SettingsRepository

class UpdateDummyErrorPageStateUseCase(
    private val settingsRepository: SettingsRepository
) {
    operator fun invoke(enable: Boolean) = settingsRepository.updateDummyErrorPageState(enable)
}
