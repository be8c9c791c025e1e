/*
 * Binds the base view model to the feature toggles screen's event, state and effect types.
 */
package de.vallador.shared.ui.settings.featurestoggles

import de.vallador.shared.ui.base.BaseViewModel

abstract class FeatureTogglesViewModel : BaseViewModel<FeaturesTogglesContract.Event, FeaturesTogglesContract.State, FeaturesTogglesContract.Effect>()
