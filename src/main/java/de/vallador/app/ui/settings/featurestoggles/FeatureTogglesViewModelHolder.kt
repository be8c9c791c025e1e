package de.vallador.app.ui.settings.featurestoggles

import de.vallador.shared.ui.settings.featurestoggles.FeatureTogglesViewModel

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

// Resolves the view model from Koin on first access.
internal class FeatureTogglesViewModelHolder : KoinComponent {
    /**
     * Resolved once, on the first read of value, and reused after that. The lock mode follows the
     * platform default.
     */
    val value: FeatureTogglesViewModel by lazy(
        KoinPlatformTools.defaultLazyMode()
    ) { FeatureTogglesViewModelFactory(this).invoke() }
}
