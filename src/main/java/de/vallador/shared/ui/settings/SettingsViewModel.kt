/*
 * Binds the base view model to the settings screen's contract types.
 */
package de.vallador.shared.ui.settings

import de.vallador.shared.ui.base.BaseViewModel

abstract class SettingsViewModel : BaseViewModel<SettingsContract.Event, SettingsContract.State, SettingsContract.Effect>()
