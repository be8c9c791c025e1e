/*
 * Decides where the app starts and keeps the main screen state in step with login status,
 * onboarding preferences and the platform design. On construction it starts three flow collectors
 * in viewModelScope: login status, the notification-permission flag and the platform design. Each
 * login-status emission updates state and emits a one-shot effect: navigate to onboarding, login
 * or home, or hand over cookies to update. UI events change state or preferences, and EndWizard
 * runs the login check again, which launches another login collector next to the first.
 */
package de.vallador.shared.ui.main

import de.vallador.shared.KmmHttpFunctionsProvider
import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.preferences.onboarding.OnboardingPreference
import de.vallador.shared.data.repository.UserRepository
import de.vallador.shared.domain.CleanupPlatformInfoAndLoginTokens
import de.vallador.shared.domain.EndWizardUsecase
import de.vallador.shared.domain.GetCookieUsecase
import de.vallador.shared.domain.GetPlatformDesignDataFlowUsecase
import de.vallador.shared.domain.GetPlatformDesignUsecase
import de.vallador.shared.domain.GetSelectedPlatformUsecase
import de.vallador.shared.domain.IsLoginUsecase
import de.vallador.shared.domain.MigratePlatformIfNeededUseCase
import de.vallador.shared.domain.SelectPlatformUsecase
import de.vallador.shared.domain.ShouldShowWizardUsecase
import de.vallador.shared.domain.VerifyCookieExpirationUsecase
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * All dependencies arrive through the constructor; getPlatformDesignDataFlowUsecase is a bare
 * parameter used only in init, while endWizardUseCase is public.
 */
class MainViewModelImp(
    val endWizardUseCase: EndWizardUsecase,
    getPlatformDesignDataFlowUsecase: GetPlatformDesignDataFlowUsecase,
    private val getSelectedPlatformUsecase: GetSelectedPlatformUsecase,
    private val selectPlatformUsecase: SelectPlatformUsecase,
    private val shouldShowWizardUsecase: ShouldShowWizardUsecase,
    private val isLoginUseCase: IsLoginUsecase,
    private val verifyCookieExpirationUsecase: VerifyCookieExpirationUsecase,
    private val getCookieUsecase: GetCookieUsecase,
    private val getPlatformDesignUsecase: GetPlatformDesignUsecase,
    private val coreConfig: CoreConfig,
    private val onboardingPreference: OnboardingPreference,
    private val migratePlatformIfNeededUseCase: MigratePlatformIfNeededUseCase,
    private val cleanupPlatformInfoAndLoginTokens: CleanupPlatformInfoAndLoginTokens,
    private val kmmHttpFunctionsProvider: KmmHttpFunctionsProvider,
    private val userRepository: UserRepository,
) : MainViewModel() {

    init {
        // Starts collecting login status, so navigation is decided as soon as the view model
        // exists and again on every later login change.
        checkLoginStatus(isLoginUseCase, shouldShowWizardUsecase)

        onboardingPreference.notificationPermissionIsSelectedFlow
            .onEach {
                setState { copy(notificationPermissionIsSelected = it) }
            }
            .launchIn(viewModelScope)

        // When the design flow emits null and a platform is selected, getPlatformDesignUsecase is
        // invoked, but state still gets null for that emission; only a later emission from this
        // flow puts a design into state.
        getPlatformDesignDataFlowUsecase.invoke().onEach { platformDesign ->
            if (platformDesign == null) {
                val selectedPlatform = getSelectedPlatformUsecase.invoke().firstOrNull()
                if (selectedPlatform != null) getPlatformDesignUsecase.invoke()
            }
            setState { copy(platformDesign = platformDesign) }
        }.launchIn(viewModelScope)
    }
    /**
     * Both flags start false, so nothing is shown as logged in or onboarding until the first login
     * emission arrives.
     */
    override fun setInitialState() = MainContract.State(isLoggedIn = false, shouldShowOnBoarding = false)

    override fun handleEvents(event: MainContract.Event) {
        when (event) {
            // Hides onboarding in state first, marks the wizard ended, then re-evaluates login so
            // the matching navigation effect follows.
            MainContract.Event.EndWizard -> {
                setState { copy(shouldShowOnBoarding = false) }
                endWizardUseCase.invoke()
                checkLoginStatus(isLoginUseCase, shouldShowWizardUsecase)
            }

            MainContract.Event.ClearOnboardingCache -> userRepository.clearOnboardingCache()

            // Unlike EndWizard, this only ends the wizard; state and navigation stay unchanged.
            MainContract.Event.OnboardingSeen -> {
                endWizardUseCase.invoke()
            }

            MainContract.Event.NotificationItemSelected ->{
                onboardingPreference.notificationPermissionIsSelected = true
            }
            is MainContract.Event.UsePlatformStatusBarColor -> {
                setState { copy(forcePlatformStatusBarColor = event.usePlatformStatusBarColor) }
            }
        }
    }

    private fun checkLoginStatus(
        isLoginUseCase: IsLoginUsecase,
        shouldShowWizardUsecase: ShouldShowWizardUsecase
    ) {
        // Each emission runs the whole decision; the branches call firstOrNull on other flows,
        // reading one snapshot of cookie and platform rather than observing them.
        isLoginUseCase.invoke().onEach { isLoggedIn ->
            if (isLoggedIn) {
                // Logged in while onboarding was never shown: platform info and tokens are cleaned
                // up and no state or effect is set here.
                if (!onboardingPreference.onBoardingShown) {
                    cleanupPlatformInfoAndLoginTokens.invoke()
                } else {
                    setState {
                        copy(
                            isLoggedIn = isLoggedIn,
                            shouldShowOnBoarding = false
                        )
                    }

                    val authCookie = getCookieUsecase.invoke().firstOrNull()
                    // With no auth cookie, expiration is verified and the cookie is read again;
                    // the cookie update effect is emitted only if that second read and the
                    // platform URL are both non-null.
                    if (authCookie == null) {
                        setState { copy(isLoading = true) }
                        verifyCookieExpirationUsecase.invoke()
                        val platform = getSelectedPlatformUsecase.invoke().firstOrNull()
                        val baseUrl = platform?.urlWithProtocol
                        val cookie = getCookieUsecase.invoke().firstOrNull()
                        if (cookie != null && baseUrl != null) {
                            // platform is non-null here because baseUrl was read from it and
                            // checked for null.
                            val platformDomain = platform!!.constructPlatformDomainFromConfig()
                            val xAppVersionCookie = kmmHttpFunctionsProvider.getXAppVersionCookie(platformDomain)
                            val xRequestedWithCookie = kmmHttpFunctionsProvider.getXRequestedWithCookie(platformDomain)
                            setEffect(MainContract.Effect.UpdateCookieRequired(baseUrl, listOf(cookie, xAppVersionCookie, xRequestedWithCookie)))
                        }
                        // Loading is cleared whether or not the effect was emitted.
                        setState { copy(isLoading = false) }
                    } else {
                        // With a cookie but no selected platform, home is opened without storing
                        // cookies in state.
                        val selectedPlatform = getSelectedPlatformUsecase.invoke().firstOrNull()
                        if (selectedPlatform == null) {
                            setEffect(MainContract.Effect.NavigateToHome)
                        } else {
                            val platform = getSelectedPlatformUsecase.invoke().firstOrNull()
                            val platformDomain = platform?.constructPlatformDomainFromConfig() ?: ""
                            val xAppVersionCookie = kmmHttpFunctionsProvider.getXAppVersionCookie(platformDomain)
                            val xRequestedWithCookie = kmmHttpFunctionsProvider.getXRequestedWithCookie(platformDomain)
                            // Stores the auth cookie together with the two platform-specific
                            // cookies from kmmHttpFunctionsProvider, before navigating home.
                            setState {
                                copy(
                                    cookies = listOf(
                                        authCookie,
                                        xAppVersionCookie,
                                        xRequestedWithCookie
                                    )
                                )
                            }
                            setEffect(MainContract.Effect.NavigateToHome)
                        }
                    }
                }
            } else {
                val selectedPlatform = getSelectedPlatformUsecase.invoke().firstOrNull()
                // A platform chosen before onboarding was ever shown is deselected by passing
                // null.
                if (!onboardingPreference.onBoardingShown && selectedPlatform != null) {
                    selectPlatformUsecase.invoke(null)
                }
                migratePlatformIfNeededUseCase.invoke()
                setState {
                    copy(
                        isLoggedIn = false,
                        shouldShowOnBoarding = shouldShowWizardUsecase.invoke(),
                        notificationPermissionIsSelected = onboardingPreference.notificationPermissionIsSelected
                    )
                }
                // shouldShowWizardUsecase is called again here; state and effect agree only if
                // both calls return the same value.
                if (shouldShowWizardUsecase.invoke()) {
                    setEffect(MainContract.Effect.NavigateToOnboarding)
                } else {
                    setEffect(MainContract.Effect.NavigateToLogin)
                }
            }
        }.launchIn(viewModelScope)
    }
}
