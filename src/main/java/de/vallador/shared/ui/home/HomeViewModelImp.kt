/*
 * Builds the home screen state by collecting several use-case flows and by reacting to UI events.
 * The init block starts a one-time app-info fetch, marked by isLoading. It also starts one
 * collector per flow: app info, consent, cookie, selected platform, login and dummy error page.
 * Each collector writes only its own fields through setState with copy, so each update keeps the
 * other fields. All coroutines run in viewModelScope and end with it. The app-info and platform
 * collectors both write startPage.
 */
package de.vallador.shared.ui.home

import de.vallador.shared.KmmHttpFunctionsProvider
import de.vallador.shared.config.BuildVariant
import de.vallador.shared.config.CoreConfig
import de.vallador.shared.domain.AcceptConsentUsecase
import de.vallador.shared.domain.FetchAppInfoUseCase
import de.vallador.shared.domain.GetAppInfoUseCase
import de.vallador.shared.domain.GetCookieUsecase
import de.vallador.shared.domain.GetDummyErrorPageStateUseCase
import de.vallador.shared.domain.GetSelectedPlatformUsecase
import de.vallador.shared.domain.IsLoginUsecase
import de.vallador.shared.domain.LogoutUsecase
import de.vallador.shared.domain.ShouldShowConsentUsecase
import de.vallador.shared.domain.VerifyCookieExpirationUsecase
import de.vallador.shared.domain.model.AppInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class HomeViewModelImp(
    private val getCookieUsecase: GetCookieUsecase,
    private val getSelectedPlatformUsecase: GetSelectedPlatformUsecase,
    private val isLoginUsecase: IsLoginUsecase,
    private val logoutUsecase: LogoutUsecase,
    private val verifyCookieExpirationUsecase: VerifyCookieExpirationUsecase,
    private val coreConfig: CoreConfig,
    private val getDummyErrorPageStateUseCase: GetDummyErrorPageStateUseCase,
    private val kmmHttpFunctionsProvider: KmmHttpFunctionsProvider,
    private val acceptConsentUsecase: AcceptConsentUsecase,
    private val shouldShowConsentUsecase: ShouldShowConsentUsecase,
    private val fetchAppInfoUseCase: FetchAppInfoUseCase,
    private val getAppInfoUseCase: GetAppInfoUseCase,
) : HomeViewModel() {

    /**
     * Every field starts at its State default until the collectors started in init emit.
     */
    override fun setInitialState(): HomeContract.State {
        return HomeContract.State()
    }

    /**
     * Only OnItemReselected is handled synchronously. Every other event launches its own coroutine
     * and returns at once, so repeated events run side by side rather than queueing.
     */
    override fun handleEvents(event: HomeContract.Event) {
        when (event) {
            HomeContract.Event.Logout -> {
                viewModelScope.launch {
                    println("Logout invoked viewmodel home")
                    logoutUsecase()
                }
            }

            HomeContract.Event.VerifyCookie -> {
                viewModelScope.launch {
                    verifyCookieExpirationUsecase()
                }
            }

            // Reselection is sent as a one-off effect, not stored in state, so a screen rebuild
            // does not replay it.
            HomeContract.Event.OnItemReselected -> {
                setEffect(HomeContract.Effect.Reselected)
            }

            HomeContract.Event.ApproveConsent -> {
                viewModelScope.launch {
                    // Acceptance waits CONSENT_SHOW_DELAY first. delay is cancellable, so if
                    // viewModelScope is cancelled within those 2000 ms, acceptConsentUsecase is
                    // never called.
                    delay(CONSENT_SHOW_DELAY)
                    acceptConsentUsecase()
                }
            }

            is HomeContract.Event.ApproveConsentDelayed -> {
                viewModelScope.launch {
                    // The caller chooses the wait here. A zero or negative event.delay makes delay
                    // return immediately, so consent is accepted with no pause.
                    delay(event.delay)
                    acceptConsentUsecase()
                }
            }
        }
    }

    init {
        viewModelScope.launch {
            // isLoading is cleared only after the fetch call returns, so it covers exactly the
            // fetch.
            setState { copy(isLoading = true) }
            fetchAppInfoUseCase.invoke()
            setState { copy(isLoading = false) }
        }

        // Only the first selected-platform value is read here. With no platform, only
        // appInfo changes and startPage keeps its previous value.
        getAppInfoUseCase()
            .onEach { appGeneralInfo ->
                getSelectedPlatformUsecase()
                    .firstOrNull()
                    ?.let { selectedPlatform ->
                        val activeUrl = selectedPlatform.urlWithProtocol

                        // startPage is activeUrl, a slash and this key. For example, activeUrl "A"
                        // with key "k" gives "A/k".
                        val prefixPath = appGeneralInfo.startPageAction.key

                        setState {
                            copy(
                                appInfo = appGeneralInfo,
                                startPage = activeUrl + "/" + prefixPath
                            )
                        }
                    } ?: setState {
                    copy(
                        appInfo = appGeneralInfo
                    )
                }
            }.launchIn(viewModelScope)

        // showConsent mirrors each emitted value, so hiding the consent again needs only a false
        // emission.
        shouldShowConsentUsecase().onEach { isShown ->
            setState { copy(showConsent = isShown) }
        }.launchIn(viewModelScope)

        getCookieUsecase().onEach {
            // A null cookie skips the update, so cookies keeps its last list instead of being
            // cleared.
            if (it == null) return@onEach
            // Only the platform flow's first value is read per cookie, so later platform changes
            // do not rebuild cookies until the next cookie emission.
            val platformData = getSelectedPlatformUsecase()

            // With no selected platform, an empty domain is passed to both cookie helpers.
            val platformDomain =
                platformData.firstOrNull()?.constructPlatformDomainFromConfig() ?: ""
            val platformVersionCookie =
                kmmHttpFunctionsProvider.getXAppVersionCookie(platformDomain)
            val xRequestedWithCookie =
                kmmHttpFunctionsProvider.getXRequestedWithCookie(platformDomain)

            // The list always holds three entries in this order: the emitted cookie, the
            // app-version cookie, then the X-Requested-With cookie.
            setState {
                copy(
                    cookies = listOf(
                        it,
                        platformVersionCookie,
                        xRequestedWithCookie
                    )
                )
            }
        }.launchIn(viewModelScope)

        // startPage is also written by the app-info collector above. Whichever collector runs
        // last decides its value, and each reads only the first value of the other's flow.
        getSelectedPlatformUsecase()
            .onEach { platformData ->
                platformData?.let { platform ->
                    val activeUrl = platform.urlWithProtocol

                    // The app-info flow's current first value is read once per platform emission,
                    // not collected.
                    val appInfo: AppInfo? = getAppInfoUseCase().firstOrNull()

                    val prefixPath = appInfo?.startPageAction?.key

                    setState {
                        copy(
                            platformName = platform.shortName ?: platform.name,
                            baseUrl = activeUrl,
                            homeUrl = activeUrl,
                            searchUrl = "$activeUrl/search",
                            nearbyUrl = "$activeUrl/nearby",
                            bookmarksUrl = "$activeUrl/bookmark",
                            profileUrl = "$activeUrl/account/id/1",
                            isAssociate = coreConfig.variant.country.associationDomains
                                .any { platform.url.contains(it) },
                            startPage = "$activeUrl/$prefixPath"
                        )
                    }
                }
                // This runs for null too. A null platform clears platform, while the URL fields
                // keep the values of the last non-null platform.
                setState {
                    copy(platform = platformData)
                }
            }
            .launchIn(viewModelScope)

        isLoginUsecase().onEach {
            // isLoggedIn follows every emission of the login flow.
            setState { copy(isLoggedIn = it) }
        }.launchIn(viewModelScope)

        getDummyErrorPageStateUseCase().onEach {
            setState {
                copy(
                    dummyErrorPageEnabled = it && coreConfig.variant.buildVariant != BuildVariant.LIVE
                )
            }
        }.launchIn(viewModelScope)
    }

    companion object {
        /**
         * The value is in milliseconds, the unit that delay(Long) takes.
         */
        private const val CONSENT_SHOW_DELAY = 2000L
    }
}
