package de.vallador.app.ui.settings.featurestoggles

import de.vallador.shared.ui.main.MainViewModel

import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

// Resolves the view model from Koin on first access.
internal class MainViewModelHolder : KoinComponent {
    /**
     * Resolved on the first read of value and cached for as long as this holder lives.
     */
    val value: MainViewModel by lazy(
        KoinPlatformTools.defaultLazyMode()
    ) { MainViewModelFactory(this).invoke() }
}
