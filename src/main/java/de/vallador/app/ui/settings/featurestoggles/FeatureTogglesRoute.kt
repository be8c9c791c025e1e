/*
 * Connects the feature-toggle settings screen to navigation. It gets FeatureTogglesViewModel and
 * MainViewModel through Koin-backed holders and reads the QR-button flag from the toggles view
 * model's state. Each user action becomes a back-stack pop or an event sent to the matching view
 * model.
 */
package de.vallador.app.ui.settings.featurestoggles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.shared.ui.main.MainContract
import de.vallador.shared.ui.main.MainViewModel
import de.vallador.shared.ui.settings.featurestoggles.FeatureTogglesViewModel
import de.vallador.shared.ui.settings.featurestoggles.FeaturesTogglesContract

import kotlinx.serialization.Serializable

object FeatureTogglesRoute : BaseRoute() {

    @Serializable
    object RouteData

    @Composable
    override fun Content(backStackEntry: NavBackStackEntry, navController: NavHostController) {
        // The factory ignores its SavedStateHandle. remember keeps one lambda across
        // recompositions, and each call of that lambda creates a new holder, which then asks Koin
        // for the view model.
        val featureTogglesViewModel = rememberViewModel<FeatureTogglesViewModel>(
            factory = remember { { _: SavedStateHandle -> FeatureTogglesViewModelHolder().value } }
        )
        val mainViewModel = rememberViewModel<MainViewModel>(
            factory = remember { { _: SavedStateHandle -> MainViewModelHolder().value } }
        )

        // Each callback is remembered with its target as the key, so the screen gets the same
        // lambda until the controller or view model changes.
        FeatureToggleScreen(
            showQrButton = featureTogglesViewModel.viewState.collectAsState().value.showQrButton,
            onBackPressed = remember(navController) { { navController.popBackStack() } },
            onShowQrButton = remember(featureTogglesViewModel) {
                { featureTogglesViewModel.setEvent(FeaturesTogglesContract.Event.ShowQrButtonStateChanged) }
            },
            onOnboardingCacheCleared = remember(mainViewModel) {
                { mainViewModel.setEvent(MainContract.Event.ClearOnboardingCache) }
            },
        )
    }
}
