/*
 * Writes the brands-as-image choice to the settings repository; it is read back through
 * ShowBrandsAsImageUsecase.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.SettingsRepository

class UpdateBrandsAsImageUsecase(
    private val settingsRepository: SettingsRepository
) {
    operator fun invoke(showBrandsAsImage: Boolean) = settingsRepository.updateShowBrandsAsImage(showBrandsAsImage)
}
