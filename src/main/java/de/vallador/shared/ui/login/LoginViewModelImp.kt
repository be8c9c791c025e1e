/*
 * Drives the login screen. From construction it collects the selected platform, the cookie, the
 * feature settings and the login/consent flows into State, and handleEvents turns user actions
 * into use case calls. A platform change sets the derived URLs and cookies at once, then loads
 * design, texts and brands in separate coroutines. Password login validates its input before
 * calling the authorization use case, SAML login does not, and scanning resolves a code to a
 * platform through the same search used for typing. Sign-in is reported through the combined login
 * and consent flow, while each login method emits its own success or failure effect.
 */
package de.vallador.shared.ui.login

import de.vallador.shared.KmmHttpFunctionsProvider
import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.preferences.settings.SettingsPreference
import de.vallador.shared.domain.AcceptConsentUsecase
import de.vallador.shared.domain.AuthorizationUsecase
import de.vallador.shared.domain.ExperimentalFeaturesEnabledUsecase
import de.vallador.shared.domain.FetchAppInfoUseCase
import de.vallador.shared.domain.GetCookieUsecase
import de.vallador.shared.domain.GetPlatformDesignUsecase
import de.vallador.shared.domain.GetPlatformTextsUsecase
import de.vallador.shared.domain.GetSelectedPlatformUsecase
import de.vallador.shared.domain.GetTeaserBrandsUsecase
import de.vallador.shared.domain.IsLoginUsecase
import de.vallador.shared.domain.LoginSamlParams
import de.vallador.shared.domain.LogoutUsecase
import de.vallador.shared.domain.SearchPlatformUsecase
import de.vallador.shared.domain.SelectPlatformUsecase
import de.vallador.shared.domain.ShouldShowConsentUsecase
import de.vallador.shared.domain.ShowBrandsAsImageUsecase
import de.vallador.shared.domain.ShowScanIconUsecase
import de.vallador.shared.ui.login.LoginContract.BrandDisplay
import de.vallador.shared.ui.login.LoginContract.Effect
import de.vallador.shared.ui.login.LoginContract.Event
import de.vallador.shared.ui.login.LoginContract.SearchMode
import de.vallador.shared.ui.login.LoginContract.State
import io.ktor.http.Url
import io.ktor.http.hostWithPortIfSpecified
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Platform search and selection, password and SAML login, and consent. The selected platform, the
 * login state and the feature settings are mirrored from their flows into State.
 */
class LoginViewModelImp(
    private val selectPlatformUsecase: SelectPlatformUsecase,
    private val searchPlatformUsecase: SearchPlatformUsecase,
    private val authorizationUsecase: AuthorizationUsecase,
    private val logoutUsecase: LogoutUsecase,
    private val acceptConsentUsecase: AcceptConsentUsecase,
    private val getTeaserBrandsUsecase: GetTeaserBrandsUsecase,
    private val getPlatformDesignUsecase: GetPlatformDesignUsecase,
    private val getPlatformTextsUsecase: GetPlatformTextsUsecase,
    experimentalFeaturesEnabledUsecase: ExperimentalFeaturesEnabledUsecase,
    showBrandsAsImageUsecase: ShowBrandsAsImageUsecase,
    showScanIconUsecase: ShowScanIconUsecase,
    isLoginUsecase: IsLoginUsecase,
    getSelectedPlatformUsecase: GetSelectedPlatformUsecase,
    shouldShowConsentUsecase: ShouldShowConsentUsecase,
    getCookieUsecase: GetCookieUsecase,
    private val platformSettingsPreference: SettingsPreference,
    private val config: CoreConfig,
    private val kmmHttpFunctionsProvider: KmmHttpFunctionsProvider,
    fetchAppInfoUseCase: FetchAppInfoUseCase,
) : LoginViewModel() {

    /**
     * Holds the running type-ahead search so the next query can cancel it; it is null before the
     * first search.
     */
    private var searchJob: Job? = null

    init {
        // Feature toggles apply only where they can be changed (alpha and beta builds).
        val experimentalFeaturesEnabled = experimentalFeaturesEnabledUsecase()

        // Seeds the request id shown in the support dialog; a missing id becomes empty instead of
        // null.
        setState { copy(xRequestedId = platformSettingsPreference.xRequestID.orEmpty()) }

        // Runs once per view model, and its result is not put into State.
        viewModelScope.launch { fetchAppInfoUseCase() }

        // distinctUntilChanged keeps an equal platform from triggering another load of design,
        // texts and brands.
        getSelectedPlatformUsecase()
            .distinctUntilChanged()
            .onEach { platform -> onPlatformChanged(platform) }
            .launchIn(viewModelScope)

        // Inside copy, platform is the one held in State at that moment. With no platform yet,
        // cookies stays empty even when a cookie arrives.
        getCookieUsecase()
            .onEach { cookie -> setState { copy(cookies = buildCookies(cookie, platform)) } }
            .launchIn(viewModelScope)

        // Example: with experimental features off, showScanButton is true whatever the stored
        // toggle says; with them on, it follows the toggle.
        showScanIconUsecase()
            .onEach { setState { copy(showScanButton = !experimentalFeaturesEnabled || it) } }
            .launchIn(viewModelScope)

        showBrandsAsImageUsecase()
            .onEach { asImage ->
                val display = if (!experimentalFeaturesEnabled || asImage) BrandDisplay.IMAGE else BrandDisplay.TEXT
                setState { copy(brandDisplay = display) }
            }
            .launchIn(viewModelScope)

        // Signed in once logged in and no consent is pending; the consent page is shown before.
        combine(isLoginUsecase(), shouldShowConsentUsecase()) { isLoggedIn, showConsent -> isLoggedIn to showConsent }
            .distinctUntilChanged()
            .onEach { (isLoggedIn, showConsent) ->
                setState { copy(showConsent = isLoggedIn && showConsent) }
                // The pair is deduplicated, so UserSignedIn fires once per change into logged in
                // with no consent pending. For example, (true, true) only shows the consent page,
                // and the later (true, false) after accepting emits the effect.
                if (isLoggedIn && !showConsent) setEffect(Effect.UserSignedIn)
            }
            .launchIn(viewModelScope)
    }

    /**
     * Only suggestions is set here; every other field keeps State's defaults.
     */
    override fun setInitialState() = State(suggestions = emptyList())

    override fun handleEvents(event: Event) {
        // CheckEmail leaves a blank field unflagged, so the error appears only once something is
        // typed; login itself does flag a blank email.
        when (event) {
            is Event.SearchPlatform -> search(event.query)
            is Event.PlatformSelected -> viewModelScope.launch { select(event.platform) }
            is Event.CheckEmail -> setState { copy(isInvalidEmail = event.email.isNotBlank() && !isValidEmail(event.email)) }
            is Event.LoginPressed -> login(event.email, event.password)
            is Event.LoginSaml -> loginSaml(event.uid, event.hash)
            is Event.ScanResult -> scan(event.qrCodeResult)
            // Clears all input flags and the message without touching the search mode or the
            // platform.
            Event.ClearInvalidStates -> setState {
                copy(isInvalidEmail = false, isInvalidPassword = false, isInvalidInput = false, errorMessage = null)
            }
            // Only writes the acceptance through the use case. The consent page closes when
            // shouldShowConsent emits false into the combined flow in init.
            Event.AcceptConsent -> viewModelScope.launch { acceptConsentUsecase() }
            Event.Logout -> viewModelScope.launch { logoutUsecase() }
            // Resets the search mode and errors first. Platform-bound State is cleared by
            // onPlatformChanged once the selected-platform flow delivers null.
            Event.BackToSelection -> viewModelScope.launch {
                setState { copy(searchMode = SearchMode.NONE, isInvalidEmail = false, isInvalidPassword = false, isInvalidInput = false, errorMessage = null) }
                selectPlatformUsecase(null)
            }
            Event.ScanSelected -> setState { copy(searchMode = SearchMode.SCAN) }
            Event.ResetContactSupportDialog -> setState { copy(showContactSupportDialog = false) }
            // Flips relative to the current State, so two events in a row cancel each other out.
            Event.BrandCollapseStateChanged -> setState { copy(brandsCollapsed = !brandsCollapsed) }
        }
    }

    /**
     * Type-ahead: a new query cancels the search still running for the previous one.
     */
    private fun search(query: String) {
        // Cancelling drops the old coroutine's pending setState, so a slow earlier result cannot
        // overwrite the suggestions for the newer query.
        searchJob?.cancel()
        // searchInProgress stays true across a cancel-and-restart and is cleared only by the
        // search that finishes.
        setState { copy(searchQuery = query, searchInProgress = true) }
        searchJob = viewModelScope.launch {
            val platforms = searchPlatformUsecase(query)
            setState { copy(suggestions = platforms, searchInProgress = false) }
        }
    }

    private suspend fun select(platform: PlatformData) {
        // isLoading spans only the selection call. Suggestions and query are cleared after it
        // returns, so a selection made by scanning also empties the type-ahead.
        setState { copy(isLoading = true) }
        selectPlatformUsecase(platform)
        setState { copy(isLoading = false, suggestions = emptyList(), searchQuery = "") }
    }

    private fun login(email: String, password: String) {
        // Without a selected platform the call does nothing, not even validation.
        val platform = viewState.value.platform ?: return
        val isInvalidEmail = !isValidEmail(email)
        val isInvalidPassword = password.isEmpty()
        // Flags and the message from the last failure are cleared before any new request.
        setState { copy(isInvalidEmail = isInvalidEmail, isInvalidPassword = isInvalidPassword, isInvalidInput = false, errorMessage = null) }
        // Either invalid flag stops here, with no request made.
        if (isInvalidEmail || isInvalidPassword) return

        viewModelScope.launch {
            setState { copy(isLoading = true) }
            // The second component carries the error whose message is shown on failure.
            val (isLoggedIn, legacyError) = authorizationUsecase(email, password, platform)
            if (isLoggedIn) {
                setState { copy(isLoading = false) }
                setEffect(Effect.LoginSuccess)
            } else {
                // On failure, xRequestedId is read again from the preference instead of being kept
                // from init, so the support dialog gets the value stored after this attempt.
                setState {
                    copy(
                        isLoading = false,
                        isInvalidInput = true,
                        errorMessage = legacyError?.message,
                        showContactSupportDialog = true,
                        xRequestedId = platformSettingsPreference.xRequestID.orEmpty(),
                    )
                }
                // State is set before the effect is sent, so it already holds the error when
                // LoginFailed is handled.
                setEffect(Effect.LoginFailed)
            }
        }
    }

    private fun loginSaml(uid: String, hash: String) {
        // SAML login has no input check and no error message; a failure only yields
        // LoginSamlFailed.
        val platform = viewState.value.platform ?: return
        viewModelScope.launch {
            setState { copy(isLoading = true) }
            val (isLoggedIn, _) = authorizationUsecase(LoginSamlParams(uid, hash, platform))
            setState { copy(isLoading = false) }
            setEffect(if (isLoggedIn) Effect.LoginSuccess else Effect.LoginSamlFailed)
        }
    }

    /**
     * A scanned code carries the platform address; its host (and port, where it names one) is
     * searched and the match selected.
     */
    private fun scan(qrCodeResult: String) {
        viewModelScope.launch {
            val host = runCatching { Url(qrCodeResult.trim()).hostWithPortIfSpecified }.getOrNull()
                ?.takeIf { it.isNotEmpty() && it != "localhost" } ?: qrCodeResult.trim()
            val platforms = searchPlatformUsecase(host)
            // Prefers the result whose url equals the searched host and otherwise takes the first.
            // An empty result list leaves platform null.
            val platform = platforms.firstOrNull { it.url == host } ?: platforms.firstOrNull()
            // The scan view closes in both outcomes before the effect is sent.
            setState { copy(searchMode = SearchMode.NONE) }
            if (platform == null) {
                setEffect(Effect.ScanError)
            } else {
                // ScanSuccess is sent only after select has returned, so the selection is done by
                // then.
                select(platform)
                setEffect(Effect.ScanSuccess)
            }
        }
    }

    private suspend fun onPlatformChanged(platform: PlatformData?) {
        // A null platform clears the brands, design, texts and cookies along with the platform
        // itself.
        if (platform == null) {
            setState {
                copy(platform = null, brands = emptyList(), platformDesign = null, platformTexts = null, cookies = emptyList())
            }
            return
        }
        val url = platform.urlWithProtocol
        // isAssociate is a substring test of the platform url against each configured association
        // domain. The cookie list keeps the current session cookie and rebuilds the app cookies
        // for the new domain.
        setState {
            copy(
                platform = platform,
                legalNoticeUrl = "$url/meta/imprint",
                privacyUrl = "$url/meta/privacy",
                termsOfUseUrl = "$url/meta/termsofuse",
                accessibilityUrl = "$url/meta/accessibility",
                loginUrl = "$url/login",
                isAssociate = config.variant.country.associationDomains.any { platform.url.contains(it) },
                cookies = buildCookies(cookies.firstOrNull { it.startsWithAuthCookie() }, platform),
            )
        }
        // Three separate coroutines let design, texts and brands load in parallel, each filling
        // its field when ready. They also keep the platform flow's collector from waiting on them.
        viewModelScope.launch {
            val platformDesign = getPlatformDesignUsecase()
            setState { copy(platformDesign = platformDesign) }
        }
        viewModelScope.launch {
            val platformTexts = getPlatformTextsUsecase()
            setState { copy(platformTexts = platformTexts) }
        }
        viewModelScope.launch {
            val brands = getTeaserBrandsUsecase()
            setState { copy(brands = brands) }
        }
    }

    /**
     * The session cookie (when there is one) followed by the app-version and requested-with
     * cookies for the platform's domain, as the web views expect them.
     */
    private fun buildCookies(cookie: String?, platform: PlatformData?): List<String> {
        // With no platform the list is empty, even if a session cookie exists.
        platform ?: return emptyList()
        val platformDomain = platform.constructPlatformDomainFromConfig()
        // listOfNotNull drops a null session cookie and any null the provider returns.
        return listOfNotNull(
            cookie,
            kmmHttpFunctionsProvider.getXAppVersionCookie(platformDomain),
            kmmHttpFunctionsProvider.getXRequestedWithCookie(platformDomain),
        )
    }

    /**
     * Anything that does not start with one of the two app cookie prefixes counts as the session
     * cookie. For example, "app_xappversion=3.0" gives false and "sid=1" gives true.
     */
    private fun String.startsWithAuthCookie() =
        !startsWith("app_xappversion=") && !startsWith("app_xrequestedwith=")

    private fun isValidEmail(email: String) = EMAIL_REGEX.matches(email.trim())

    companion object {
        private val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    }
}
