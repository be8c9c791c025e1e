/*
 * Hosts the tabbed home screen as a navigation route. It gets a HomeViewModel from Koin, collects
 * its view state and runs side effects on that state before drawing TabsHolderPage. On each
 * resume, unless consent is shown, it sends VerifyCookie. Any cookies in the state are set for
 * homeUrl in the WebView CookieManager. A logged-out state swaps this entry for the login route.
 */
package de.vallador.app.ui.home

import android.webkit.CookieManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import com.melrerel.Melrerel
import com.melrerel.GetCustomAttributesCallback
import de.vallador.app.ui.login.LoginRoute
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.navigation.LocalNavHostController
import de.vallador.app.ui.utils.observeAsState
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.shared.ui.home.HomeContract
import de.vallador.shared.ui.home.HomeViewModel
import io.github.aakira.napier.Napier
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object TabsHolderRoute : BaseRoute() {

  @Composable
  override fun Content(backStackEntry: NavBackStackEntry) {
    val navController = LocalNavHostController.current
    // the view model instance itself is resolved through Koin
    val viewModel = rememberViewModel(remember {
      { _: SavedStateHandle -> object : KoinComponent { val value: HomeViewModel by inject() }.value }
    })
    val state by viewModel.viewState.collectAsState()

    // re-verify cookies on resume unless the consent is being shown; once per resume, not on each recomposition
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.observeAsState()
    // Keyed on both values, so closing the consent while resumed restarts the effect and sends
    // VerifyCookie.
    LaunchedEffect(lifecycleState.value, state.showConsent) {
      when (lifecycleState.value) {
        Lifecycle.Event.ON_RESUME -> { if (!state.showConsent) { viewModel.setEvent(HomeContract.Event.VerifyCookie) } }
        else -> Unit
      }
    }

    val cookies = state.cookies
    if (cookies.isNotEmpty()) {
      // Runs in composition, not in an effect, so every recomposition with a non-empty list sets
      // each cookie again.
      for (cookie in cookies) {
        CookieManager.getInstance().setCookie(state.homeUrl, cookie)
      }
    }

    val isLoggedIn = state.isLoggedIn
    LaunchedEffect(isLoggedIn) {
      if (!state.isLoggedIn) {
        // Popping first removes this entry before login is pushed.
        navController.popBackStack()
        navController.navigate(LoginRoute.route)
      }

        // Runs on every restart of this effect, logged in or not; results are only logged.
        Melrerel.instance().getCustomAttributes(true, listOf("platform_id", "platform_name"), object : GetCustomAttributesCallback{
            override fun onSuccess(customAttributes: MutableMap<String, String>) {
                Napier.d {"Custom attributes request SUCCESS $customAttributes"}
            }

            override fun onError(errorMessage: String) {
                Napier.d {"Custom attributes request ERROR $errorMessage"}
            }

        })
    }

    TabsHolderPage(viewModel)
  }
}
