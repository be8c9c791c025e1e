/*
 * Writes the scan icon choice to the settings repository; it is read back through
 * ShowScanIconUsecase.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.SettingsRepository

class UpdateScanIconUsecase(
    private val settingsRepository: SettingsRepository
) {
    operator fun invoke(showScanIcon: Boolean) = settingsRepository.updateShowScanIcon(showScanIcon)
}
