/*
 * Hosts the app's Compose entry screen, which waits for the MainViewModel's effects to choose the
 * first navigation route before it builds any navigation graph. Before composing, onCreate reads
 * the developer landscape flag synchronously to lock or free the orientation, and it starts a
 * Firebase App Distribution update check. The composed content keeps the chosen start route in
 * state, and only then draws MainScreenContent. MainScreenContent derives system bar colors from
 * the view state's platform design and reapplies edge-to-edge bar styling whenever the route or
 * header color changes.
 */
package de.vallador.app.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.State
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.compose.ui.graphics.toArgb
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import android.webkit.CookieManager
import com.google.firebase.appdistribution.FirebaseAppDistribution
import com.phrase.android.sdk.Phrase
import de.vallador.app.ui.home.TabsHolderRoute
import de.vallador.app.ui.login.LoginRoute
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.navigation.LocalNavHostController
import de.vallador.app.ui.navigation.register
import de.vallador.app.ui.navigation.registerSerializable
import de.vallador.app.ui.onboarding.OnboardingRoute
import de.vallador.app.ui.scan.BarcodeScannerRoute
import de.vallador.app.ui.settings.developer.ENABLE_LANDSCAPE_MODE
import de.vallador.app.ui.settings.developer.getDeveloperDataStore
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.toColor
import de.vallador.app.ui.webcontent.InAppBrowserRoute
import de.vallador.shared.theme.CoreColor
import de.vallador.shared.theme.parseColor
import de.vallador.shared.ui.main.MainContract
import de.vallador.shared.ui.main.MainViewModel
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MainActivity : AppCompatActivity() {

    /**
     * Resolved from Koin through a throwaway KoinComponent on first access, which happens inside
     * setContent.
     */
    private val viewModel: MainViewModel by lazy {
        object : KoinComponent {
            val value: MainViewModel by inject()
        }.value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The developer landscape preference frees the orientation; otherwise it stays portrait
        val enableLandscape = runBlocking {
            // runBlocking holds the main thread until the DataStore emits once, and a missing key
            // counts as false, so the default stays portrait.
            getDeveloperDataStore(this@MainActivity).data
                .map { it[ENABLE_LANDSCAPE_MODE] ?: false }
                .first()
        }
        requestedOrientation = if (enableLandscape) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The progress listener does nothing and a failure is only logged, so startup continues
        // whether or not the update check succeeds.
        FirebaseAppDistribution.getInstance()
            .updateIfNewReleaseAvailable()
            .addOnProgressListener {  }
            .addOnFailureListener { e ->
                Napier.e(message = "Failure app distribution", throwable = e)
            }

        setContent {
            val navController = rememberNavController()
            val state = viewModel.viewState.collectAsState()

            // While this is null, no NavHost is composed; the first navigation effect decides
            // which route the graph starts from.
            val startRoute = remember {
                mutableStateOf<BaseRoute?>(null)
            }

            // The Unit key starts collection once and keeps it running across recompositions
            // instead of restarting it.
            LaunchedEffect(key1 = Unit) {
                viewModel.effect.collect { event ->
                    when (event) {
                        MainContract.Effect.NavigateToOnboarding -> {
                            // When the nav controller already shows onboarding, the start route is
                            // left as it is.
                            if (navController.currentDestination?.route != OnboardingRoute.route) {
                                startRoute.value = OnboardingRoute
                            }
                        }

                        MainContract.Effect.NavigateToHome -> {
                            startRoute.value = TabsHolderRoute
                        }

                        MainContract.Effect.NavigateToLogin -> {
                            startRoute.value = LoginRoute
                        }

                        is MainContract.Effect.UpdateCookieRequired -> {
                            // Each cookie is set separately, and each completion callback sets the
                            // home route again. If the cookie list is empty, no callback runs, so
                            // this effect sets no route.
                            event.cookies.forEach {
                                CookieManager.getInstance().setCookie(event.url, it) {
                                    startRoute.value = TabsHolderRoute
                                }
                            }
                        }
                    }
                }
            }

            // While loading, an AppTheme with empty content is composed ahead of any main content.
            if (state.value.isLoading) {
                AppTheme { }
            }

            startRoute.value?.let { start ->
                MainScreenContent(viewModel, state, navController, start)
            }
        }
    }

    /**
     * Wraps the default AppCompat delegate in Phrase's delegate.
     */
    override fun getDelegate(): AppCompatDelegate {
        return Phrase.getDelegate(this, super.getDelegate())
    }

    @Composable
    private fun MainScreenContent(
        mainViewModel: MainViewModel,
        state: State<MainContract.State>,
        navController: NavHostController,
        startDestination: BaseRoute,
    ) {
        val statusBarBackgroundColor = state.value.platformDesign?.nrCbg3_2?.toColor()
        val navBarBackgroundColor = state.value.platformDesign?.nrCbg3_3?.toColor()
        val snackBarAndLoaderColor = state.value.platformDesign?.nrCbg3_2?.toColor()
        // Picks the header color string. With a TabsHolderRoute start it uses nrCbg3_3, otherwise
        // a fixed color string when forcePlatformStatusBarColor is set, otherwise
        // headerMobileBackgroundColor; any of these may be null.
        val webViewHeaderAndFooterBackgroundColor = if (startDestination == TabsHolderRoute) {
            state.value.platformDesign?.nrCbg3_3
        } else if (state.value.forcePlatformStatusBarColor) {
            "#FF29282D"
        } else {
            state.value.platformDesign?.headerMobileBackgroundColor
        }
        // A null header color falls back to white.
        val webViewNavBarBackgroundColor = webViewHeaderAndFooterBackgroundColor?.toColor() ?: Color.White
        // Icons are dark unless the parsed color is dark. A null color gives true, which matches
        // the white fallback above.
        val needUseDarkIcons = webViewHeaderAndFooterBackgroundColor?.let { CoreColor.parseColor(it) }?.isDark()?.not() ?: true

        AppTheme(
            navBarBackgroundColor = navBarBackgroundColor,
            platformPrimaryColor = snackBarAndLoaderColor,
            platformDesign = state.value.platformDesign
        ) {
            val bottomNavBarColor = AppTheme.colors.background_10
            val backStackEntry = navController.currentBackStackEntryAsState()
            val currentRoute = backStackEntry.value?.destination?.route
            // Keyed on the route and the header color, so bar styling is reapplied on each
            // navigation or color change. A null route or the onboarding route leaves the most
            // recently applied styling in place.
            LaunchedEffect(key1 = currentRoute, webViewNavBarBackgroundColor) {
                if (currentRoute == null) {
                    return@LaunchedEffect
                }
                if (currentRoute == OnboardingRoute.route) {
                    return@LaunchedEffect
                }
                // SystemBarStyle.light takes both the light and dark scrim, and both get the same
                // color; SystemBarStyle.dark takes a single scrim.
                if (needUseDarkIcons) {
                    enableEdgeToEdge(
                        statusBarStyle = SystemBarStyle.light(
                            webViewNavBarBackgroundColor.toArgb(),
                            webViewNavBarBackgroundColor.toArgb(),
                        ),
                        navigationBarStyle = SystemBarStyle.light(bottomNavBarColor.toArgb(), bottomNavBarColor.toArgb()),
                    )
                } else {
                    enableEdgeToEdge(
                        statusBarStyle = SystemBarStyle.dark(
                            webViewNavBarBackgroundColor.toArgb(),
                        ),
                        navigationBarStyle = SystemBarStyle.dark(bottomNavBarColor.toArgb()),
                    )
                }
            }
            // Lets composables deeper in the graph read this nav controller through
            // LocalNavHostController.
            CompositionLocalProvider(LocalNavHostController provides navController) {
                // startDestination only sets where the graph starts; later changes to startRoute
                // rebuild this content with a new start route.
                NavHost(navController, startDestination.route) {
                    // Onboarding, login and the barcode scanner are registered with the nav
                    // controller and the shared view model, while TabsHolderRoute is registered
                    // with the route only.
                    register(navController, OnboardingRoute, mainViewModel)
                    register(navController, LoginRoute, mainViewModel)
                    register(navController, BarcodeScannerRoute, mainViewModel)

                    register(TabsHolderRoute)
                    // Runs inside InAppBrowserRoute's scope and registers it with RouteData as its
                    // serializable argument type.
                    with(InAppBrowserRoute) {
                        registerSerializable<InAppBrowserRoute.RouteData>(navController, InAppBrowserRoute)
                    }
                }
            }
        }
    }
}
