/*
 * Home screen route that registers two deep links and shows a toolbar wrapped around a web view,
 * which loads the view model's start page and runs handler scripts after loading. Content reads
 * the deep-link intent from the back stack arguments to decide whether the settings modal opens.
 * It holds the route's urlPath until the first page has loaded, then loads it only when it keeps
 * the base URL's scheme and authority. Web view callbacks feed currentUrl and loadedUrl, which
 * drive the toolbar title, the back label and a one-time reload. View model effects either step
 * back in the web history or reload the start page.
 */
package de.vallador.app.ui.home

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.os.BundleCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.navDeepLink
import androidx.navigation.toRoute

import de.vallador.app.R
import de.vallador.app.ui.components.ProgressOverlay
import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.components.WebPageContent
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.navigation.NavigableItem
import de.vallador.app.ui.utils.appendLanguageCode
import de.vallador.app.ui.utils.isPartOfPath
import de.vallador.app.ui.utils.model.JavaScriptData
import de.vallador.app.ui.webcontent.rememberWebViewNavigator
import de.vallador.app.utils.JSLoader
import de.vallador.shared.data.network.platform.LoginType
import de.vallador.shared.domain.model.AppVariant
import de.vallador.shared.ui.home.HomeContract
import de.vallador.shared.ui.home.HomeViewModel

import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.Serializable

object HomeRoute : BaseRoute() {

    /**
     * A null urlPath means there is no target page; the navigate deep link fills it from its
     * urlPath query parameter.
     */
    @Serializable
    data class RouteData(val urlPath: String? = null) : NavigableItem

    /**
     * The getter builds a new list on each access; only the second pattern carries an argument
     * into RouteData.
     */
    override val deepLinks: List<NavDeepLink> get() =
        listOf(
            navDeepLink { uriPattern = "cbenefclub://go/settings"; action = Intent.ACTION_VIEW },
            navDeepLink {
                uriPattern = "cbenefclub://navigate/?urlPath={urlPath}"
                action = Intent.ACTION_VIEW
            },
        )

    @Composable
    override fun Content(
        backStackEntry: NavBackStackEntry,
        navController: NavHostController,
        homeViewModel: HomeViewModel
    ) {
        // Comparing with true makes missing arguments, a missing intent or any other URI count as
        // not a settings link.
        val isSettingsLink = backStackEntry.arguments?.let {
            val intent = BundleCompat.getParcelable(
                it,
                NavController.KEY_DEEP_LINK_INTENT,
                Intent::class.java
            )
            val deepLinkUri = intent?.dataString
            // The URI is copied before the intent's data is cleared, so a later read of this same
            // Intent object finds no URI and gives false.
            intent?.data = null
            deepLinkUri?.startsWith("cbenefclub://go/settings")
        } == true
        val routeUrlPath = backStackEntry.toRoute<RouteData>().urlPath
        // rememberSaveable keeps the pending path across recreation until the effect below sets it
        // to null, so the route argument is applied once.
        var urlPath by rememberSaveable { mutableStateOf(routeUrlPath) }
        val viewState by homeViewModel.viewState.collectAsState()
        val context = LocalContext.current
        val webViewNavigator = rememberWebViewNavigator()
        var currentUrl by remember {
            mutableStateOf("")
        }
        var loadedUrl by remember {
            mutableStateOf<String?>(null)
        }
        var urlPageReloadDone by remember {
            mutableStateOf(false)
        }
        val onLogout: () -> Unit = {
            homeViewModel.setEvent(HomeContract.Event.Logout)
        }
        // The list is rebuilt on each recomposition; home_handler.js is always added, and the
        // consent script only when the check below passes.
        val javaScriptDataList: MutableList<JavaScriptData> = mutableListOf()

        // Add home_handler.js
        javaScriptDataList.add(
            JavaScriptData(
                viewState.startPage,
                JSLoader.loadJS(context, "home_handler.js")
            )
        )

        // A null platform gives a null loginType, which is not SAML, so consent can still be
        // added.
        if (viewState.showConsent && viewState.platform?.loginType != LoginType.SAML) {
            javaScriptDataList.add(
                JavaScriptData(
                    viewState.startPage,
                    JSLoader.loadJS(context, "consent_handler.js")
                )
            )
        }

        ToolbarComponent(
            title = when {
                // A current URL on the appindex path takes priority over both platform-name
                // titles.
                isPartOfPath("appindex", currentUrl) -> stringResource(R.string.appindex_title)
                else -> if (viewState.isAssociate) stringResource(
                    R.string.navigation_item_home_title_association,
                    viewState.platformName
                )
                else stringResource(R.string.navigation_item_home_title, viewState.platformName)
            },
            showBackIcon = webViewNavigator.canGoBack,
            showBackLabel = isPartOfPath("offer", currentUrl),
            showSettingsModal = isSettingsLink,
            onBackPressed = {
                if (webViewNavigator.canGoBack) {
                    // Back first walks the web view's history, and only pops the navigation stack
                    // once that history is empty.
                    webViewNavigator.navigateBack()
                } else navController.popBackStack()
            },
            navController = navController
        ) {
            Box(modifier = Modifier.padding(it)) {
                if (viewState.isLoading) {
                    ProgressOverlay()
                } else {
                    WebPageContent(
                        modifier = Modifier,
                        url = viewState.startPage.appendLanguageCode(context),
                        cookie = viewState.cookies.firstOrNull(),
                        postLoadJS = javaScriptDataList,
                        navigator = webViewNavigator,
                        navigateToMap = {
                            if (viewState.appInfo?.appVariant != AppVariant.LIGHT) {
                                // Popping up to and including the start destination makes offers
                                // the new root; a null appInfo is not LIGHT, so it still
                                // navigates.
                                navController.navigate(OffersRoute.RouteData()) {
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        inclusive = true
                                    }
                                }
                            }
                        },
                        onConsentApproved = {
                            homeViewModel.setEvent(HomeContract.Event.ApproveConsentDelayed())
                        },
                        onUrlUpdated = {
                            currentUrl = it
                            // Reload once when the start page action path is reached
                            if (viewState.appInfo?.startPageAction?.key?.let { key ->
                                    isPartOfPath(key, it) && !urlPageReloadDone
                                } == true) {
                                // Trace: an update on the key path with the flag false sets it and
                                // reloads; the reload's own update finds the flag true and takes
                                // the else branch, which resets it to false.
                                urlPageReloadDone = true
                                webViewNavigator.reload()
                            } else urlPageReloadDone = false
                        },
                        onPageLoaded = {
                            loadedUrl = it
                        },
                        onLogoutInvoked = onLogout,
                        showDummyErrorPage = viewState.dummyErrorPageEnabled
                    )
                }
            }
        }


        LaunchedEffect(urlPath, loadedUrl) {
            urlPath?.let {
                if (loadedUrl != null) {
                    val targetUrl = viewState.baseUrl + it
                    // A path such as "@other" turns the authority into "host@other", which differs
                    // from "host", so the URL is not loaded.
                    if (hasSameOrigin(viewState.baseUrl, targetUrl)) {
                        webViewNavigator.loadUrl(targetUrl)
                    }
                    // The path is cleared even when the origin check rejects it, so it is never
                    // retried.
                    urlPath = null
                }
            }
        }


        // Keyed on Unit, the collector runs for as long as this composition lives, and
        // collectLatest cancels unfinished handling when a new effect arrives; the effect's value
        // is not used.
        LaunchedEffect(Unit) {
            homeViewModel.effect.collectLatest {
                if (webViewNavigator.canGoBack) {
                    webViewNavigator.navigateBack()
                } else {
                    webViewNavigator.loadUrl(viewState.startPage.appendLanguageCode(context))
                }
            }
        }


    }

    /**
     * Authority includes user info and port, so a different port counts as a different origin;
     * when both sides lack a scheme or authority, the null values compare as equal.
     */
    private fun hasSameOrigin(baseUrl: String, url: String): Boolean {
        val base = Uri.parse(baseUrl)
        val target = Uri.parse(url)
        return target.scheme.equals(base.scheme, ignoreCase = true) &&
            target.encodedAuthority.equals(base.encodedAuthority, ignoreCase = true)
    }
}
