/*
 * Binds the base view model to the home screen's contract types.
 */
package de.vallador.shared.ui.home

import de.vallador.shared.ui.base.BaseViewModel

abstract class HomeViewModel : BaseViewModel<HomeContract.Event, HomeContract.State, HomeContract.Effect>()
