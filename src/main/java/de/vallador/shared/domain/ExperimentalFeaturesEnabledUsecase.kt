/*
 * Reads once, without a flow, whether experimental features are enabled in the settings.
 */
package de.vallador.shared.domain

import de.vallador.shared.data.repository.SettingsRepository

class ExperimentalFeaturesEnabledUsecase(
    private val settingsRepository: SettingsRepository
) {
    operator fun invoke(): Boolean = settingsRepository.isExperimentalFeaturesEnabled()
}
