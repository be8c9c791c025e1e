/*
 * Supplies the login screen's navigation content by fetching a LoginViewModel from Koin through
 * LoginViewModelProvider, wrapping it in rememberViewModel, and passing it with the possibly null
 * MainViewModel to LoginPage.
 */
package de.vallador.app.ui.login

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.vallador.app.ui.navigation.BaseRoute
import de.vallador.app.ui.utils.rememberViewModel
import de.vallador.shared.ui.login.LoginViewModel
import de.vallador.shared.ui.main.MainViewModel

object LoginRoute : BaseRoute() {

	@Composable
	override fun Content(backStackEntry: NavBackStackEntry, navController: NavHostController, model: MainViewModel?) {
		val viewModel =
			rememberViewModel<LoginViewModel> { LoginViewModelProvider().value }
		LoginPage(viewModel, model)
	}
}
