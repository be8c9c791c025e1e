/*
 * Defines a navigation destination that shows a web page inside the app, under a toolbar. Its
 * route arguments supply the URL, a title and optional toolbar colors. An effect writes two
 * cookies from the shared HTTP provider into the platform cookie store for that URL. The back
 * button walks back through the page history first and leaves the screen only when no history
 * remains.
 */
package de.vallador.app.ui.webcontent

import android.webkit.CookieManager
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.components.WebPageContent
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.shared.KmmHttpFunctionsProvider
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object InAppBrowserRoute : BaseRoute() {

    /**
     * Serializable so that navigation can carry it as route arguments. The colors travel as ARGB
     * ints and become Compose colors only when they are not null. Otherwise the toolbar receives
     * null.
     */
    @Serializable
    data class RouteData(
        val title: String,
        val url: String,
        val toolbarContentColor: Int? = null,
        val toolbarColor: Int? = null,
    )

    @Composable
    override fun Content(backStackEntry: NavBackStackEntry, navController: NavHostController) {
        val webViewNavigator = rememberWebViewNavigator()
        /**
         * Holds the title the page reports. It stays empty until a title arrives, and a null title
         * is stored as empty.
         */
        var webTitle by remember { mutableStateOf("") }
        val route = backStackEntry.toRoute<RouteData>()
        val url = route.url
        // Resolved through Koin from a throwaway component
        val kmmHttpFunctionsProvider: KmmHttpFunctionsProvider = object : KoinComponent {
            val value: KmmHttpFunctionsProvider by inject()
        }.value
        val xAppVersionCookie = kmmHttpFunctionsProvider.getXAppVersionCookie(url)
        val xRequestedWithCookie = kmmHttpFunctionsProvider.getXRequestedWithCookie(url)
        /**
         * Keyed on both cookie strings, so the cookies are written again only when either string
         * changes, not on every recomposition.
         */
        LaunchedEffect(xAppVersionCookie, xRequestedWithCookie) {
            CookieManager.getInstance().setCookie(url, xAppVersionCookie)
            CookieManager.getInstance().setCookie(url, xRequestedWithCookie)
        }

        /**
         * The route title wins unless it is empty. In that case the title the page reports is
         * shown.
         */
        val activeTitle = route.title.ifEmpty { webTitle }
        ToolbarComponent(
            title = activeTitle,
            onBackPressed = {
                if (webViewNavigator.canGoBack) {
                    webViewNavigator.navigateBack()
                } else {
                    navController.popBackStack()
                }
            },
            toolbarContentColor = route.toolbarContentColor?.let { Color(it) },
            toolbarColor = route.toolbarColor?.let { Color(it) }
        ) { paddingValues ->
            WebPageContent(
                modifier = Modifier.padding(paddingValues),
                url = url,
                navigator = webViewNavigator,
                onPageLoaded = {},
                onTitleReceived = { webTitle = it.orEmpty() }
            )
        }
    }
}
