/*
 * Shows the categories screen and opens a category's web page, either when the user picks one or
 * when a deep link carries a category id. A Koin-provided view model supplies the categories
 * state, which the screen collects. A launched effect waits until loading has finished, then
 * consumes the id argument once by resetting it to -1 and navigates to the matching category. The
 * app language is saved when the screen is first shown. The list reloads when that language
 * differs after the settings dialog is dismissed or when the screen resumes, unless a toolbar
 * navigation is pending.
 */
package de.vallador.app.ui.categories

import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink

import de.vallador.app.R
import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.navigation.NavigableItem
import de.vallador.app.ui.utils.getCurrentLanguageCodeSupportedByApp
import de.vallador.app.ui.utils.observeAsState
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.app.ui.webcontent.WebContentRoute
import de.vallador.shared.ui.categories.CategoriesContract
import de.vallador.shared.ui.categories.CategoriesViewModel

import kotlinx.serialization.Serializable

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object AllCategoriesRoute : BaseRoute() {

    @Serializable
    data class RouteData(val categoryId: Int = -1) : NavigableItem

    override val deepLinks: List<NavDeepLink>
        get() = listOf(
            navDeepLink {
                // The categoryId query parameter of a matching link fills the argument declared
                // below.
                uriPattern = "cbenefclub://open-category/?categoryId={categoryId}"
                action = Intent.ACTION_VIEW
            }
        )

    override val arguments: List<NamedNavArgument>
        get() = listOf(
            navArgument(name = "categoryId") {
                type = NavType.IntType
                // This -1 matches the RouteData default and is the value the effect treats as
                // nothing left to open.
                defaultValue = -1
            }
        )

    @Composable
    override fun Content(
        backStackEntry: NavBackStackEntry,
        navController: NavHostController
    ) {
        // The factory lambda resolves the view model through Koin injection on a throwaway
        // KoinComponent.
        val viewModel = rememberViewModel<CategoriesViewModel> {
            object : KoinComponent {
                val value: CategoriesViewModel by inject()
            }.value
        }
        val state by viewModel.viewState.collectAsState()
        val context = LocalContext.current
        // Because this is saveable, it keeps the language seen earlier, so a change made elsewhere
        // shows up as a mismatch.
        val currentLanguage = rememberSaveable { mutableStateOf(getCurrentLanguageCodeSupportedByApp(context)) }
        // While the toolbar starts a navigation, this flag keeps the ON_RESUME check below from
        // refreshing. onSettingsDismissed clears it.
        var navigationPending by rememberSaveable { mutableStateOf(false) }
        val hasCategoryId = backStackEntry.arguments?.containsKey("categoryId")
        val updateCategories = { viewModel.setEvent(CategoriesContract.Event.GetCategories) }
        // This reruns when loading changes, so an id from a deep link is handled only after the
        // categories have loaded.
        LaunchedEffect(
            hasCategoryId,
            state.isLoading
        ) {
            val categoryIdArg = backStackEntry.arguments?.getInt("categoryId")
            // For example, with categoryId=7 and loading finished, the argument is reset to -1 and
            // category 7 opens. The next run sees -1 and does nothing.
            if (!state.isLoading && (categoryIdArg == null || categoryIdArg != -1)) {
                // The argument is cleared before searching, so an id with no matching category is
                // also dropped and never retried.
                backStackEntry.arguments?.putInt("categoryId", -1)
                state.categories.firstOrNull {
                    // The category is found by its id.
                    it.id == categoryIdArg
                }?.let {
                    navController.navigate(
                        WebContentRoute.RouteData(
                            title = it.name,
                            url = it.url
                        )
                    )
                }
            }
        }
        ToolbarComponent(
            navController = navController,
            title = stringResource(R.string.navigation_item_categories),
            onBackPressed = { navController.popBackStack() },
            onSettingsDismissed = {
                navigationPending = false
                if (currentLanguage.value != getCurrentLanguageCodeSupportedByApp(context)
                    && !state.isLoading && state.categories.isNotEmpty()
                ) {
                    // The saved language is updated first, so the same change does not trigger
                    // another reload.
                    currentLanguage.value = getCurrentLanguageCodeSupportedByApp(context)
                    updateCategories()
                }
            },
            onSettingsIsShown = {
                navigationPending = true
            }
        ) { innerPadding ->
            CategoriesScreen(
                modifier = Modifier.padding(innerPadding),
                viewModel = viewModel,
                onRefreshInvoked = updateCategories,
                onCategorySelected = { categoryName, url ->
                    navController.navigate(
                        WebContentRoute.RouteData(
                            title = categoryName,
                            url = url
                        )
                    )
                }
            )
        }
        // This holds the latest lifecycle event, and the check below runs on each recomposition
        // while that event is ON_RESUME.
        val event = LocalLifecycleOwner.current.lifecycle.observeAsState().value
        if (event == Lifecycle.Event.ON_RESUME
            && !navigationPending
            && currentLanguage.value != getCurrentLanguageCodeSupportedByApp(context)
            && !state.isLoading && state.categories.isNotEmpty()
        ) {
            // Saving the new language first makes the condition false on the next recomposition,
            // so one change causes one reload.
            currentLanguage.value = getCurrentLanguageCodeSupportedByApp(context)
            updateCategories()
        }
    }

}
