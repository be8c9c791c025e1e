/*
 * Keeps display settings in SettingsPreference and mirrors two of them in state flows, so
 * observers see changes as soon as they are made. Each update writes the preference first and then
 * pushes the same value into its flow. Reads treat an unset preference as true. The init block
 * seeds both flows from the stored values when the repository is built.
 */
package de.vallador.shared.data.repository

import de.vallador.shared.config.BuildVariant
import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.preferences.settings.SettingsPreference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class SettingsRepository(
    private val settingsPreference: SettingsPreference,
    private val config: CoreConfig,
) {

    var showBrandsAsImageFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
        private set
    var showScanIconFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
        private set

    /**
     * This flow is passed straight through from the preference, so updateDummyErrorPageState needs
     * no local flow write.
     */
    val dummyErrorPageStateFlow: Flow<Boolean> = settingsPreference.dummyErrorPageStateFlow

    init {
        // Unset reads as true here, matching shouldShowBrandsAsImage().
        showBrandsAsImageFlow.value = settingsPreference.showBrandsAsImage ?: true
        showScanIconFlow.value = settingsPreference.showScanIcon ?: true
    }

    fun shouldShowBrandsAsImage(): Boolean {
        return settingsPreference.showBrandsAsImage ?: true
    }

    fun updateShowBrandsAsImage(showBrandLogos: Boolean) {
        settingsPreference.showBrandsAsImage = showBrandLogos
        showBrandsAsImageFlow.value = showBrandLogos
    }

    /**
     * This depends only on the build variant: true for ALPHA or BETA.
     */
    fun isExperimentalFeaturesEnabled(): Boolean =
        config.variant.buildVariant == BuildVariant.ALPHA || config.variant.buildVariant == BuildVariant.BETA

    fun shouldShowScanIcon(): Boolean {
        return settingsPreference.showScanIcon ?: true
    }

    fun updateShowScanIcon(enable: Boolean) {
        settingsPreference.showScanIcon = enable
        showScanIconFlow.value = enable
    }

    fun updateDummyErrorPageState(enable: Boolean) {
        settingsPreference.dummyErrorPageState = enable
    }

    suspend fun clear() {
        settingsPreference.showBrandsAsImage = null
        // This resets only the brand setting, not the scan icon. After the preference is nulled,
        // shouldShowBrandsAsImage() returns true, so the flow becomes true.
        showBrandsAsImageFlow.value = shouldShowBrandsAsImage()
    }
}
