/*
 * Shows a web page inside a toolbar modal and runs a settings script on it after it loads. The
 * same web navigator serves both the toolbar back action and the page content, so back steps
 * through the web history before the modal is dismissed. Page URL changes can send the app to the
 * home route or trigger a reload on account pages. A map request from the page opens offers or
 * home depending on the app variant, and the cookie and error-page flag come from the home view
 * model's state.
 */
package de.vallador.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.components.WebPageContent
import de.vallador.app.ui.home.HomeRoute
import de.vallador.app.ui.home.OffersRoute
import de.vallador.app.ui.navigation.TabsLocalNavHostController
import de.vallador.app.ui.utils.isPartOfPath
import de.vallador.app.ui.utils.isSegmentPartOfPath
import de.vallador.app.ui.utils.model.JavaScriptData
import de.vallador.app.ui.webcontent.rememberWebViewNavigator
import de.vallador.app.utils.JSLoader
import de.vallador.shared.domain.model.AppVariant
import de.vallador.shared.ui.home.HomeContract
import de.vallador.shared.ui.home.HomeViewModel

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Composable
fun WebViewModal(
    navController: NavHostController?,
    url: String,
    title: String,
    onDismiss: () -> Unit,
    homeViewModel: HomeViewModel = object : KoinComponent {
        // When the caller passes no view model, an anonymous KoinComponent resolves one from Koin.
        val value: HomeViewModel by inject()
    }.value,
) {
    val tabsController = TabsLocalNavHostController.current
    val navigator = rememberWebViewNavigator()
    // Remembered per view model, so the logout callback keeps the same identity across
    // recompositions.
    val onLogout = remember(homeViewModel) {
        { homeViewModel.setEvent(HomeContract.Event.Logout) }
    }

    // Written by onUrlUpdated and read for isOffersPage, so the back label appears only while the
    // loaded URL has an "offer" path.
    val currentUrl = remember { mutableStateOf("") }
    // Toggles on each account-page URL update so that only every other arrival triggers a reload.
    val isAccountProfilePageLoaded = remember { mutableStateOf(false) }

    val viewState = homeViewModel.viewState.collectAsState()

    val isOffersPage = isPartOfPath("offer", currentUrl.value)

    ToolbarComponent(
        title = title,
        showBackIcon = false,
        showBackLabel = isOffersPage,
        onBackPressed = remember(onDismiss, navigator) {
            {
                // The back icon is hidden, so this handler is the only back action and it prefers
                // web history over closing.
                if (navigator.canGoBack) {
                    navigator.navigateBack()
                } else {
                    onDismiss()
                }
            }
        }
    ) { contentPadding ->
        val cookie = viewState.value.cookies.firstOrNull()
        val context = LocalContext.current
        // The script is attached only to the modal's initial url, not to pages reached later.
        val jsString = JSLoader.loadJS(context, "settings_handler.js")
        val jsList = listOf(
            JavaScriptData(
                url = url,
                jsScript = jsString
            )
        )

        val isDummyErrorPageEnabled = viewState.value.dummyErrorPageEnabled
        WebPageContent(
            modifier = Modifier.padding(contentPadding),
            url = url,
            cookie = cookie,
            postLoadJS = jsList,
            navigator = navigator,
            navigateToMap = remember(viewState, tabsController, navController) {
                {
                    val appVariant = viewState.value.appInfo?.appVariant
                    // A null appInfo also fails this equality, so an unknown variant opens offers
                    // and only LIGHT opens home.
                    if (appVariant != AppVariant.LIGHT) {
                        tabsController.navigate(OffersRoute.RouteData()) {
                            navController?.apply {
                                // Navigation runs on the tabs controller, but the pop target is
                                // the outer controller's start destination, and nothing is popped
                                // when navController is null.
                                graph?.findStartDestination()?.let { startDestination ->
                                    popUpTo(startDestination.id) {
                                        inclusive = true
                                    }
                                }
                            }
                        }
                    } else {
                        tabsController.navigate(HomeRoute.RouteData()) {
                            tabsController.graph.findStartDestination().let { startDestination ->
                                popUpTo(startDestination.id) {
                                    inclusive = true
                                }
                            }
                        }
                    }
                }
            },
            onLogoutInvoked = onLogout,
            onUrlUpdated = remember(navController, navigator) {
                { url ->
                    currentUrl.value = url
                    // A "home" path leaves the web content and clears the outer back stack up to
                    // and including its start destination.
                    if (isPartOfPath("home", url)) {
                        navController?.navigate(HomeRoute.RouteData()) {
                            navController.graph.findStartDestination().let { startDestination ->
                                popUpTo(startDestination.id) {
                                    inclusive = true
                                }
                            }
                        }
                    } else if (isSegmentPartOfPath("account/id", url)) {
                        // Reload once when the account page is reached, then reset the flag
                        if (!isAccountProfilePageLoaded.value) {
                            // For three account-page updates in a row, the flag goes false→true
                            // (reload), true→false (no reload), then false→true (reload).
                            isAccountProfilePageLoaded.value = true
                            navigator.reload()
                        } else {
                            isAccountProfilePageLoaded.value = false
                        }
                    }
                }
            },
            showDummyErrorPage = isDummyErrorPageEnabled,
            hidePageContentUntilLoaded = true,
        )
    }
}
