/*
 * Provides the navigation entry for the developer screen. RouteData is a serializable marker
 * object, and back presses pop the nav stack.
 */
package de.vallador.app.ui.settings.developer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.vallador.app.ui.navigation.BaseRoute
import kotlinx.serialization.Serializable

/**
 * The developer options screen, opened from the settings sheet in every tab.
 */
object DeveloperOptionsRoute : BaseRoute() {

    @Serializable
    object RouteData

    @Composable
    override fun Content(backStackEntry: NavBackStackEntry, navController: NavHostController) {
        // Remembering the lambda keyed on navController keeps the same callback across
        // recompositions.
        DeveloperOptionsScreen(
            onBackPressed = remember(navController) { { navController.popBackStack() } },
        )
    }
}
