/*
 * Binds the base view model to the login screen's contract types.
 */
package de.vallador.shared.ui.login

import de.vallador.shared.ui.base.BaseViewModel

abstract class LoginViewModel : BaseViewModel<LoginContract.Event, LoginContract.State, LoginContract.Effect>()
