/*
 * Shows a titled web page for a serialized title and URL, with a shared home view model supplying
 * cookies, app variant and the dummy error page flag, and receiving logout events. URLs reported
 * by the page drive navigation: a home path resets to HomeRoute, and an account profile path
 * reloads the page on alternate reports. Back presses use the web view history first and the nav
 * back stack after it.
 */
package de.vallador.app.ui.webcontent

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.toRoute

import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.components.WebPageContent
import de.vallador.app.ui.home.HomeRoute
import de.vallador.app.ui.home.OffersRoute
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.navigation.TabsLocalNavHostController
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.app.ui.utils.isPartOfPath
import de.vallador.app.ui.utils.isSegmentPartOfPath
import de.vallador.app.ui.utils.model.JavaScriptData
import de.vallador.app.utils.JSLoader
import de.vallador.shared.domain.model.AppVariant
import de.vallador.shared.ui.home.HomeContract

import kotlinx.serialization.Serializable

object WebContentRoute : BaseRoute() {

    /**
     * Type-safe route arguments: title feeds the toolbar, and url is both the page to load and the
     * URL the post-load script is bound to.
     */
    @Serializable
    data class RouteData(
        val title: String,
        val url: String,
    )

    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun Content(backStackEntry: NavBackStackEntry, navController: NavHostController) {
        val viewModel =
            rememberViewModel {
                // Koin resolves the view model on first access of value.
                HomeViewModelInjector().value
            }

        /**
         * Provided by the tabs host; this route is registered only in its categories graph.
         */
        val tabsNavHost = TabsLocalNavHostController.current
        val navigatorWebView = rememberWebViewNavigator()

        val routeData = backStackEntry.toRoute<RouteData>()

        val onLogout = remember(viewModel) {
            {
                viewModel.setEvent(HomeContract.Event.Logout)
            }
        }
        /**
         * Saveable so the last reported page URL, which decides the back label, survives
         * configuration changes.
         */
        val currentUrl = rememberSaveable { mutableStateOf<String>("") }
        /**
         * Plain remember, so the reload toggle starts over at false whenever this state is
         * recreated.
         */
        val isAccountProfilePageLoaded = remember { mutableStateOf(false) }
        val viewState = viewModel.viewState.collectAsState()
        /**
         * Keyed on the State holder, not its value, so the lambda stays stable yet reads the
         * current app variant each time it runs; if tabsNavHost is null, the non-LIGHT branch does
         * nothing.
         */
        val navigateToMap: () -> Unit = remember(viewState, tabsNavHost, navController) {
            {
                if (viewState.value.appInfo?.appVariant != AppVariant.LIGHT) {
                    tabsNavHost?.navigate(
                        OffersRoute.RouteData()
                    ) {
                        popUpTo(navController.graph.findStartDestination().id) {
                            inclusive = true
                        }
                    }
                } else {
                    navController.navigate(
                        HomeRoute.RouteData()
                    ) {
                        // Inclusive pop of the start destination leaves HomeRoute as the only
                        // entry, so back does not return here.
                        popUpTo(navController.graph.findStartDestination().id) {
                            inclusive = true
                        }
                    }
                }
            }
        }
        val onUrlChanged = remember(currentUrl, navController, navigatorWebView) {
            { url: String ->
                currentUrl.value = url
                // Checked before the account path, so a URL matching both leaves for HomeRoute
                // without a reload.
                if (isPartOfPath("home", url)) {
                    navController.navigate(HomeRoute.RouteData()) {
                        popUpTo(navController.graph.findStartDestination().id) {
                            inclusive = true
                        }
                    }
                } else if (isSegmentPartOfPath("account/id", url)) {
                    // Reload the account page once on first visit, then reset the flag
                    if(!isAccountProfilePageLoaded.value) {
                        isAccountProfilePageLoaded.value = true
                        navigatorWebView.reload()
                    } else isAccountProfilePageLoaded.value = false
                }
            }
        }
        val onBack: () -> Unit = remember(navigatorWebView, navController) {
            {
                // The route is popped only once the page has no history left.
                if (navigatorWebView.canGoBack) {
                    navigatorWebView.navigateBack()
                } else {
                    navController.popBackStack()
                }
            }
        }

        ToolbarComponent(
            title = routeData.title,
            showSettingsIcon = false,
            showBackLabel = isPartOfPath("offer", currentUrl.value),
            onBackPressed = onBack
        ) { paddingValues ->
            WebPageContent(
                modifier = Modifier.padding(paddingValues),
                url = routeData.url,
                cookie = viewState.value.cookies.firstOrNull(),
                postLoadJS = listOf(
                    JavaScriptData(
                        url = routeData.url,
                        jsScript = JSLoader.loadJS(
                            context = LocalContext.current,
                            fileName = "settings_handler.js"
                        )
                    )
                ),
                navigator = navigatorWebView,
                showDummyErrorPage = viewState.value.dummyErrorPageEnabled,
                navigateToMap = navigateToMap,
                onUrlUpdated = onUrlChanged,
                onLogoutInvoked = onLogout
            )
        }
    }
}
