/*
 * Holds the feature toggles page. The experimental flag is set once, the two setting flows feed
 * State for the rest of the view model's life, and handleEvents writes flipped values through the
 * update use cases. State changes only through the flows, never directly from an event.
 */
package de.vallador.shared.ui.settings.featurestoggles

import de.vallador.shared.domain.ExperimentalFeaturesEnabledUsecase
import de.vallador.shared.domain.ShowBrandsAsImageUsecase
import de.vallador.shared.domain.ShowScanIconUsecase
import de.vallador.shared.domain.UpdateBrandsAsImageUsecase
import de.vallador.shared.domain.UpdateScanIconUsecase
import de.vallador.shared.ui.settings.featurestoggles.FeaturesTogglesContract.Event
import de.vallador.shared.ui.settings.featurestoggles.FeaturesTogglesContract.State
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Mirrors the stored toggles into State; events write the inverted value back, and State follows
 * once the setting's flow emits it.
 */
class FeatureTogglesViewModelImp(
    experimentalFeaturesEnabledUsecase: ExperimentalFeaturesEnabledUsecase,
    private val updateBrandsAsImageUsecase: UpdateBrandsAsImageUsecase,
    private val updateScanIconUsecase: UpdateScanIconUsecase,
    showBrandsAsImageUsecase: ShowBrandsAsImageUsecase,
    showScanIconUsecase: ShowScanIconUsecase,
) : FeatureTogglesViewModel() {

    init {
        // Read once at construction; this flag is not observed, so a later change does not show
        // until a new view model is built.
        setState { copy(experimentalFeaturesEnabled = experimentalFeaturesEnabledUsecase()) }

        // Both collectors run in viewModelScope and stop when it is cancelled.
        showScanIconUsecase()
            .onEach { setState { copy(showQrButton = it) } }
            .launchIn(viewModelScope)

        showBrandsAsImageUsecase()
            .onEach { setState { copy(showBrandsAsImage = it) } }
            .launchIn(viewModelScope)
    }

    override fun setInitialState() = State()

    override fun handleEvents(event: Event) {
        when (event) {
            // Flips the value from State, not from storage. Two events before the flow emits
            // therefore write the same value: with showQrButton true, two quick taps both write
            // false.
            Event.ShowQrButtonStateChanged -> updateScanIconUsecase(!viewState.value.showQrButton)
            Event.ShowBrandsAsImageStateChanged -> updateBrandsAsImageUsecase(!viewState.value.showBrandsAsImage)
        }
    }
}
