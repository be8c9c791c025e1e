/*
 * Exposes a Koin-injected SettingsViewModel, resolved lazily on first read of value.
 */
package de.vallador.app.ui.settings

import de.vallador.shared.ui.settings.SettingsViewModel

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SettingsViewModelProvider : KoinComponent {

    val value: SettingsViewModel by inject<SettingsViewModel>()
}
