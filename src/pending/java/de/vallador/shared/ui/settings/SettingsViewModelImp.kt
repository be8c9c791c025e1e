package de.vallador.shared.ui.settings

import de.vallador.shared.BuildKonfig
import de.vallador.shared.domain.ExperimentalFeaturesEnabledUsecase
import de.vallador.shared.domain.GetPlatformInfoUsecase
import de.vallador.shared.domain.GetSelectedPlatformUsecase
import de.vallador.shared.domain.LogoutUsecase
import de.vallador.shared.domain.ShouldShowConsentUsecase
import de.vallador.shared.domain.UpdateLanguageUsecase
import de.vallador.shared.ui.settings.SettingsContract.Event
import de.vallador.shared.ui.settings.SettingsContract.State

import io.github.aakira.napier.Napier

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class SettingsViewModelImp(
    getSelectedPlatformUsecase: GetSelectedPlatformUsecase,
    experimentalFeaturesEnabledUsecase: ExperimentalFeaturesEnabledUsecase,
    getPlatformInfoUsecase: GetPlatformInfoUsecase,
    private val logoutUsecase: LogoutUsecase,
    private val shouldShowConsentUsecase: ShouldShowConsentUsecase,
    private val updateLanguageUsecase: UpdateLanguageUsecase,
) : SettingsViewModel() {

    override fun setInitialState(): State = State(
        versionName = BuildKonfig.coreModuleVersion,
    )

    /**
     * Each event launches its own coroutine, so repeated events are not deduplicated and may run
     * concurrently.
     */
    override fun handleEvents(event: Event) {
        when (event) {
            is Event.UpdateLanguage ->
                viewModelScope.launch {
                    updateLanguageUsecase(event.url)
                }
            Event.Logout -> {
                Napier.d("SettingsContract.Event.Logout")
                viewModelScope.launch {
                    logoutUsecase.invoke()
                }
            }
        }
    }

    init {
        getSelectedPlatformUsecase()
            .onEach { platformData ->
                platformData?.let {
                    // Null emissions are skipped, so the previous platform's URLs stay in state
                    // rather than being cleared.
                    val urlWithProtocol = it.urlWithProtocol
                    // Every link is derived from one base: a base of B gives imprintUrl
                    // B/meta/imprint and editPersonalDataUrl B/account/id/1.
                    setState {
                        copy(
                            currentPlatformUrl = urlWithProtocol,
                            editPersonalDataUrl = "$urlWithProtocol/account/id/1",
                            changePasswordUrl = "$urlWithProtocol/account/id/2",
                            termsOfUseUrl = "$urlWithProtocol/meta/termsofuse",
                            imprintUrl = "$urlWithProtocol/meta/imprint",
                            privacyUrl = "$urlWithProtocol/meta/privacy",
                            accessibilityUrl = "$urlWithProtocol/meta/accessibility",
                            feedbackUrl = "$urlWithProtocol/account/id/2",
                            aboutUrl = "$urlWithProtocol/account/id/2",
                            versionName = BuildKonfig.coreModuleVersion,
                            isWebViewZoomable = experimentalFeaturesEnabledUsecase(),
                            isFaqFeatureEnabled = experimentalFeaturesEnabledUsecase(),
                            languages = it.languages,
                        )
                    }
                }
            }
            .launchIn(viewModelScope)

        shouldShowConsentUsecase().onEach { shouldShowConsent ->
            setState {
                copy(
                    isConsentDialogVisible = !shouldShowConsent
                )
            }
        }.launchIn(viewModelScope)

        // Started without keeping its result; like the collectors above, it is cancelled with
        // viewModelScope.
        viewModelScope.launch { getPlatformInfoUsecase() }
    }
}
