/*
 * Lets a non-Koin class fetch a LoginViewModel; inject() resolves it lazily on first read.
 */
package de.vallador.app.ui.login

import de.vallador.shared.ui.login.LoginViewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class LoginViewModelProvider: KoinComponent {
	val value: LoginViewModel by inject()
}
