/*
 * Shows the nearby-offers web page inside a toolbar screen, gives the page device location when it
 * asks, and reacts as its URL changes. Content keeps screen state in remembered holders, reads
 * RouteData from the back stack entry, and collects the view model's state for the page URL and
 * error-page flag. It then wires the web page callbacks to navigation, permissions and location.
 * getLocationAsync serves both the permission effect and the page's geolocation requests. Location
 * cookies for the current URL are removed when the screen leaves composition and on the first load
 * of an account profile page.
 */
package de.vallador.app.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.os.Looper

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.navDeepLink
import androidx.navigation.toRoute

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import de.vallador.app.R
import de.vallador.app.ui.components.ToolbarComponent
import de.vallador.app.ui.components.WebPageContent
import de.vallador.app.ui.components.rememberWebViewNavigator
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.navigation.NavigableItem
import de.vallador.app.ui.utils.JSBridge
import de.vallador.app.ui.utils.appendLanguageCode
import de.vallador.app.ui.utils.isPartOfPath
import de.vallador.app.ui.utils.isSegmentPartOfPath
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.app.ui.utils.removeLocationCookies
import de.vallador.app.ui.utils.model.JavaScriptData
import de.vallador.app.utils.JSLoader
import de.vallador.shared.ui.home.HomeContract
import de.vallador.shared.ui.home.HomeViewModel

import kotlinx.serialization.Serializable

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object OffersRoute : BaseRoute() {

    @SuppressLint("MissingPermission")
    @OptIn(ExperimentalPermissionsApi::class)
    @Composable
    override fun Content(backStackEntry: NavBackStackEntry, navController: NavHostController) {
        // The lambda resolves HomeViewModel from Koin through a throwaway anonymous KoinComponent
        // and returns only the injected value.
        val viewModel = rememberViewModel {
            object : KoinComponent {
                val value: HomeViewModel by inject()
            }.value
        }
        val currentContext = LocalContext.current
        // Remembered so one client serves every recomposition; getLocationAsync registers and
        // removes its callback on this same instance.
        val fusedLocationClient = remember {
            LocationServices.getFusedLocationProviderClient(currentContext)
        }
        // Written by both location paths, the permission effect and the page's geolocation
        // request, with the most recent fix delivered.
        val currentLocation = remember {
            mutableStateOf<Location?>(null)
        }
        // Empty until the page first reports a URL through onUrlUpdated; the title, the back label
        // and the dispose cleanup all read it.
        val currentUrl = remember {
            mutableStateOf("")
        }
        // Toggles on each account/id URL. False triggers a cookie-stripped reload and sets it
        // true, so the URL reported by that reload only resets it. Visits therefore alternate
        // between reloading and resetting.
        val isAccountProfilePageLoaded = remember {
            mutableStateOf(false)
        }

        // reselected asks the page to clear its history, and reselectedMillis is passed both to
        // the navigator and to the page.
        val data = backStackEntry.toRoute<RouteData>()

        val navigator = rememberWebViewNavigator(time = data.reselectedMillis)
        val viewState = viewModel.viewState.collectAsState()

        val onLogout = {
            viewModel.setEvent(HomeContract.Event.Logout)
        }

        val permissionState =
            rememberMultiplePermissionsState(
                listOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )

        // Keyed on the grant flag, so the effect restarts whenever it flips. A location is fetched
        // only when it becomes true, for example after the user accepts the request launched from
        // the page.
        LaunchedEffect(permissionState.allPermissionsGranted) {
            if (permissionState.allPermissionsGranted) {
                getLocationAsync(fusedLocationClient) { location ->
                    currentLocation.value = location
                }
            }
        }

        // The Unit key runs this once per composition. onDispose reads currentUrl at disposal
        // time, so cookies are removed for the last URL the page reported.
        DisposableEffect(Unit) {
            onDispose {
                removeLocationCookies(currentUrl.value)
            }
        }

        // The back label replaces the location title whenever the current URL contains the offer
        // path.
        val title = if (isPartOfPath("offer", currentUrl.value)) {
            stringResource(R.string.lbl_back)
        } else {
            stringResource(R.string.navigation_item_location)
        }

        ToolbarComponent(
            title = title,
            showBackIcon = navigator.canGoBack,
            showBackLabel = isPartOfPath("offer", currentUrl.value),
            onBackPressed = {
                if (navigator.canGoBack) {
                    // Web history is consumed first. Only when the page cannot go back does the
                    // press leave this screen.
                    navigator.navigateBack()
                } else {
                    navController.popBackStack()
                }
            },
            content = { paddingValues ->
                WebPageContent(
                    modifier = Modifier.padding(paddingValues),
                    url = viewState.value.nearbyUrl.appendLanguageCode(currentContext),
                    postLoadJS = listOf(
                        JavaScriptData(
                            url = viewState.value.nearbyUrl.appendLanguageCode(currentContext),
                            jsScript = JSLoader.loadJS(currentContext, "map_handler.js")
                        )
                    ),
                    navigator = navigator,
                    onLogoutInvoked = onLogout,
                    showDummyErrorPage = viewState.value.dummyErrorPageEnabled,
                    requestGeolocation = { view ->
                        getLocationAsync(fusedLocationClient) { location ->
                            currentLocation.value = location
                            // The fix is pushed back into the page that asked; if no fix ever
                            // arrives, the page gets no reply.
                            JSBridge.sendGeoLocation(view, location)
                        }
                    },
                    requestGeolocationPermission = { view ->
                        JSBridge.sendGeolocationPermission(
                            view,
                            permissionState.allPermissionsGranted
                        )
                        if (permissionState.allPermissionsGranted.not()) {
                            // The page is first told the current grant state. A later grant
                            // reaches the effect above, not this callback.
                            permissionState.launchMultiplePermissionRequest()
                        }
                    },
                    onUrlUpdated = { url ->
                        currentUrl.value = url
                        if (isPartOfPath("home", url)) {
                            // A home URL swaps to the native home screen. Popping up to and
                            // including the start destination leaves HomeRoute as the only entry
                            // on the stack.
                            navController.navigate(HomeRoute.RouteData()) {
                                popUpTo(navController.graph.findStartDestination().id) {
                                    inclusive = true
                                }
                            }
                        } else if (isSegmentPartOfPath("account/id", url)) {
                            // Reload once with the location cookies removed, then reset the flag on the next visit
                            if (!isAccountProfilePageLoaded.value) {
                                // Cookies are removed for the profile URL just stored, and the
                                // reload right after fetches the page without them.
                                removeLocationCookies(currentUrl.value)
                                isAccountProfilePageLoaded.value = true
                                navigator.reload()
                            } else {
                                isAccountProfilePageLoaded.value = false
                            }
                        }
                    },
                    clearHistory = data.reselected, reselectedTime = data.reselectedMillis
                )
            },
            navController = navController,
        )
    }

    /**
     * Delivers one location to onLocationUpdates at most, either a cached fix or the first fresh
     * result. Both paths call back on the main thread.
     */
    @SuppressLint("MissingPermission")
    private fun getLocationAsync(
        fusedLocationClient: FusedLocationProviderClient,
        onLocationUpdates: (Location) -> Unit
    ) {
        // lastLocation can complete with null when the device holds no cached fix, or fail. Only
        // then is a fresh fix requested, so the cached value is used whenever one exists.
        fusedLocationClient.lastLocation.addOnCompleteListener {
            val localLocation = if (it.isSuccessful) it.result else null
            if (localLocation == null) {
                // High accuracy with a 10000 ms interval. Granularity follows whatever permission
                // level was granted, and delivery waits for an accurate fix.
                val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                    .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                    .setWaitForAccurateLocation(true)
                    .build()
                fusedLocationClient.requestLocationUpdates(
                    locationRequest,
                    object : LocationCallback() {
                        override fun onLocationResult(result: LocationResult) {
                            // The callback removes itself on its first result, so this acts as a
                            // one-shot fix rather than an update every 10 seconds.
                            fusedLocationClient.removeLocationUpdates(this)
                            // A result without a location calls nothing, and the callback is
                            // already removed at that point.
                            result.lastLocation?.let(onLocationUpdates)
                        }
                    },
                    Looper.getMainLooper()
                )
            } else {
                // A cached fix is delivered directly and no updates are requested.
                onLocationUpdates(localLocation)
            }
        }
    }

    /**
     * The default reselectedMillis is evaluated each time an instance is built without it, so each
     * such navigation carries a fresh timestamp.
     */
    @Serializable
    data class RouteData(
        val reselected: Boolean = false,
        val reselectedMillis: Long = System.currentTimeMillis()
    ) : NavigableItem

    /**
     * The screen is exposed to view intents whose URI matches this pattern.
     */
    override val deepLinks: List<NavDeepLink>
        get() = listOf(
            navDeepLink {
                uriPattern = "cbenefclub://go/nearby"
                action = Intent.ACTION_VIEW
            }
        )
}
