/*
 * Binds the base view model to the main screen's contract types.
 */
package de.vallador.shared.ui.main

import de.vallador.shared.ui.base.BaseViewModel

abstract class MainViewModel : BaseViewModel<MainContract.Event, MainContract.State, MainContract.Effect>()
