/*
 * Contract for the feature toggles page: a state with three switches, two value-less flip events
 * and no effects.
 */
package de.vallador.shared.ui.settings.featurestoggles

import de.vallador.shared.ui.base.ViewEvent
import de.vallador.shared.ui.base.ViewSideEffect
import de.vallador.shared.ui.base.ViewState

sealed class FeaturesTogglesContract {
    /**
     * Defaults until init fills them in: experimental features off, scan button shown, brands
     * shown as text.
     */
    data class State(
        val experimentalFeaturesEnabled: Boolean = false,
        val showQrButton: Boolean = true,
        val showBrandsAsImage: Boolean = false,
    ) : ViewState

    /**
     * Events carry no value; each flips the value currently shown.
     */
    sealed class Event : ViewEvent {
        data object ShowQrButtonStateChanged : Event()
        data object ShowBrandsAsImageStateChanged : Event()
    }

    sealed class Effect : ViewSideEffect
}
