/*
 * Exposes the shared ViewModels through one holder, where each property asks Koin for its type on
 * first read and keeps that instance for as long as this holder lives.
 */
package de.vallador.shared.di

import de.vallador.shared.ui.categories.CategoriesViewModel
import de.vallador.shared.ui.home.HomeViewModel
import de.vallador.shared.ui.login.LoginViewModel
import de.vallador.shared.ui.main.MainViewModel
import de.vallador.shared.ui.search.SearchViewModel
import de.vallador.shared.ui.settings.SettingsViewModel
import de.vallador.shared.ui.settings.developer.DeveloperOptionsViewModel
import de.vallador.shared.ui.settings.featurestoggles.FeatureTogglesViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Aggregates the shared KMP ViewModels into a single DI component.
 *
 * All dependencies are resolved lazily from the Koin graph — no manual wiring.
 */
class KMPViewModelsComponent : KoinComponent {
    /**
     * Koin must be started before any property is read. A type that no module defines throws at
     * the moment it is read, not when the holder is constructed.
     */
    val mainViewModel: MainViewModel by inject()
    val loginViewModel: LoginViewModel by inject()
    val homeViewModel: HomeViewModel by inject()
    val categoriesViewModel: CategoriesViewModel by inject()
    val settingsViewModel: SettingsViewModel by inject()
    val searchViewModel: SearchViewModel by inject()
    val featureTogglesViewModel: FeatureTogglesViewModel by inject()
    val developerOptionsViewModel: DeveloperOptionsViewModel by inject()
}
