/*
 * Shows the bookmarks screen as a web page under a toolbar, reachable as a navigation route or
 * through a deep link. Content reads the route arguments and collects view state from a
 * Koin-injected HomeViewModel, which supplies the URL, cookie, app variant and error-page flag to
 * WebPageContent. Back presses and tab reselection both use the shared web view navigator, and
 * only the back press falls back to the nav controller. Each URL the web view reports is stored
 * for the toolbar's back label, and a URL matching a "home" path switches to the home route.
 */
package de.vallador.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.navDeepLink
import androidx.navigation.toRoute
import de.vallador.app.R
import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.components.WebPageContent
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.navigation.NavigableItem
import de.vallador.app.ui.utils.appendLanguageCode
import de.vallador.app.ui.utils.isPartOfPath
import de.vallador.app.ui.utils.model.JavaScriptData
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.app.ui.webcontent.rememberWebViewNavigator
import de.vallador.app.utils.JSLoader
import de.vallador.shared.domain.model.AppVariant
import de.vallador.shared.ui.home.HomeContract
import de.vallador.shared.ui.home.HomeViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object BookmarksRoute : BaseRoute() {
    override val deepLinks: List<NavDeepLink>
        get() = listOf(
            navDeepLink {
                // Only this exact URI, opened with the VIEW action, resolves to this destination.
                uriPattern = "cbenefclub://go/bookmarks"
                action = "android.intent.action.VIEW"
            }
        )

    /**
     * reselectedMillis defaults to the creation time, so two reselect navigations carry different
     * values and restart the LaunchedEffect below even though reselected stays true.
     */
    @Serializable
    data class RouteData(
        val reselected: Boolean = false,
        val reselectedMillis: Long = System.currentTimeMillis(),
    ) : NavigableItem

    @Composable
    override fun Content(
        backStackEntry: NavBackStackEntry,
        navController: NavHostController,
    ) {
        val routeData = backStackEntry.toRoute<RouteData>()
        // The anonymous KoinComponent exists only to inject the view model, and rememberViewModel
        // keeps it across recompositions.
        val viewModel = rememberViewModel {
            object : KoinComponent {
                val value: HomeViewModel by inject()
            }.value
        }
        val context = LocalContext.current
        val navigator = rememberWebViewNavigator()
        // Starts empty and holds the last URL reported by onUrlUpdated, which the toolbar reads to
        // decide whether to show the back label.
        val currentUrl = remember { mutableStateOf("") }
        val coroutineScope = rememberCoroutineScope()

        val state by viewModel.viewState.collectAsState()

        // Stays null until appInfo is loaded, and in that case no post-load script is passed.
        val appVariant = state.appInfo?.appVariant
        val onLogout = {
            viewModel.setEvent(HomeContract.Event.Logout)
        }
        ToolbarComponent(
            navController = navController,
            title = stringResource(id = R.string.navigation_item_favorites),
            showBackLabel = isPartOfPath("offer", currentUrl.value),
            showBackIcon = navigator.canGoBack,
            onBackPressed = {
                if (navigator.canGoBack) {
                    // History inside the web view is used first, so the screen is left only once
                    // the web page cannot go back any further.
                    navigator.navigateBack()
                } else {
                    navController.popBackStack()
                }
            },
        ) { paddingValues ->
            WebPageContent(
                modifier = Modifier.padding(paddingValues),
                url = state.bookmarksUrl.appendLanguageCode(context),
                cookie = state.cookies.firstOrNull(),
                postLoadJS = if (appVariant == AppVariant.LIGHT) {
                    // The script is tied to the same language-coded bookmarks URL that is loaded,
                    // so it only applies to that page.
                    listOf(
                        JavaScriptData(
                            url = state.bookmarksUrl.appendLanguageCode(context),
                            jsScript = JSLoader.loadJS(
                                context,
                                "bookmarks_handler.js"
                            )
                        )
                    )
                } else {
                    null
                },
                navigator = navigator,
                onUrlUpdated = { it ->
                    currentUrl.value = it
                    val home = isPartOfPath("home", it)
                    if (home) {
                        navController.navigate(
                            HomeRoute.RouteData()
                        ) {
                            // Pops everything up to and including the start destination before
                            // pushing the home route, so home becomes the only entry in the back
                            // stack.
                            popUpTo(navController.graph.findStartDestination().id) {
                                inclusive = true
                            }
                        }
                    }
                },
                onLogoutInvoked = onLogout,
                showDummyErrorPage = state.dummyErrorPageEnabled,
            )
        }

        // On tab reselection, step back in the web view after a short delay
        LaunchedEffect(routeData.reselected, routeData.reselectedMillis) {
            // The effect also runs on first composition, and this return keeps a normal visit from
            // stepping back.
            if (!routeData.reselected) return@LaunchedEffect

            // The job runs in the composable's scope rather than the effect's, so a change of keys
            // does not cancel a step back that is already pending.
            coroutineScope.launch {
                delay(1000)
                // canGoBack is checked after the one-second delay, so a page that changed during
                // the wait decides whether the step happens.
                if (navigator.canGoBack) {
                    navigator.navigateBack()
                }
            }
        }
    }
}
