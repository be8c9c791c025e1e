/*
 * Drives the settings screen state. It starts from an initial state holding the core module
 * version, then in init subscribes to the selected platform flow and the consent flow. Each
 * emission merges part of the state through setState with copy. Platform emissions rebuild the
 * links from the platform's base URL and refresh the languages and feature flags, while consent
 * emissions set only the approval flag. Language and logout events are handed to their use cases
 * in coroutines on viewModelScope, so handleEvents returns before they finish.
 */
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

    /**
     * The version is also written on every platform emission, so it is shown before any platform
     * arrives.
     */
    override fun setInitialState(): State = State(
        coreModuleVersion = BuildKonfig.coreModuleVersion,
    )

    override fun handleEvents(event: Event) {
        when (event) {
            is Event.UpdateLanguage ->
                viewModelScope.launch {
                    // The event's URL is passed on unchanged and any result is discarded.
                    updateLanguageUsecase(event.url)
                }
            Event.Logout -> {
                // Only this log line runs synchronously; the logout itself is launched and not
                // awaited.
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
                    val urlWithProtocol = it.urlWithProtocol
                    // Every link is derived from one base: a base of B gives legalNoticeUrl
                    // B/meta/imprint and myDataUrl B/account/id/1.
                    setState {
                        // Fields not listed here, such as consentApproved, are kept by copy, so
                        // the two flows do not overwrite each other. The three feature flags each
                        // call experimentalFeaturesEnabledUsecase separately, and only when a
                        // platform is emitted.
                        copy(
                            baseUrl = urlWithProtocol,
                            myDataUrl = "$urlWithProtocol/account/id/1",
                            deleteAccessUrl = "$urlWithProtocol/account/id/2",
                            termsOfUseUrl = "$urlWithProtocol/meta/termsofuse",
                            legalNoticeUrl = "$urlWithProtocol/meta/imprint",
                            privacyUrl = "$urlWithProtocol/meta/privacy",
                            accessibilityUrl = "$urlWithProtocol/meta/accessibility",
                            ideasUrl = "$urlWithProtocol/account/id/2",
                            supportRequestsUrl = "$urlWithProtocol/account/id/2",
                            coreModuleVersion = BuildKonfig.coreModuleVersion,
                            showExperimentalFeatures = experimentalFeaturesEnabledUsecase(),
                            showDeveloperOptions = experimentalFeaturesEnabledUsecase(),
                            showNotificationOption = experimentalFeaturesEnabledUsecase(),
                            languages = it.languages,
                        )
                    }
                }
            }
            .launchIn(viewModelScope)

        // An emission of true gives consentApproved false, and an emission of false gives true.
        shouldShowConsentUsecase().onEach { shouldShowConsent ->
            setState {
                copy(
                    consentApproved = !shouldShowConsent
                )
            }
        }.launchIn(viewModelScope)

        // This runs once at construction, after both subscriptions are started, and its result is
        // discarded.
        viewModelScope.launch { getPlatformInfoUsecase() }
    }
}
