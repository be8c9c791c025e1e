/*
 * Manages the user's session state: onboarding flags, the selected platform, login and refresh
 * tokens, the session cookie and consent, all kept in the injected preferences and mirrored into
 * state flows for observers. Login (password or SAML) stores the tokens and then trades the
 * refresh token for a cookie. verifyCookie and checkAndGetCookie check that cookie's expiry
 * against the platform's cookie store and request a fresh one when needed. A single mutex
 * serialises these steps, and the platform API calls made while holding it run with the MutexHeld
 * context element. Any failure to obtain a cookie ends in cleanUp, which wipes all stored session
 * data.
 */
package de.vallador.shared.data.repository

import de.vallador.shared.CorePushNotificationClient
import de.vallador.shared.config.NativeAppHandler
import de.vallador.shared.data.KMMCookieManager
import de.vallador.shared.data.network.PlatformApi
import de.vallador.shared.data.network.login.LegacyError
import de.vallador.shared.data.network.login.LoginRequest
import de.vallador.shared.data.network.login.LoginRequestSaml
import de.vallador.shared.data.network.login.PasswordEncoding
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.network.login.RefreshTokenRequest
import de.vallador.shared.data.network.platform.BrandDTO
import de.vallador.shared.data.network.util.NetworkResult
import de.vallador.shared.data.preferences.onboarding.OnboardingPreference
import de.vallador.shared.data.preferences.search.SearchRepository
import de.vallador.shared.data.preferences.user.UserPreference

import io.github.aakira.napier.Napier
import io.ktor.http.parseServerSetCookieHeader
import io.ktor.util.encodeBase64

import kotlin.coroutines.CoroutineContext
import kotlin.time.Clock

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// A cookie is refreshed once it is within this margin of its expiry time.
private const val ONE_HOUR_IN_MILLIS = 3_600_000L

class UserRepository(
    private val onboardingPreference: OnboardingPreference,
    private val userPreference: UserPreference,
    private val platformApi: PlatformApi,
    private val corePushNotificationClient: CorePushNotificationClient,
    private val searchRepository: SearchRepository,
    private val nativeAppHandler: NativeAppHandler
) {

    /**
     * Holds the selected platform; onPlatformSelected and reloadPlatformData write to it, and it
     * feeds isLoggedIn and shouldShowConsent.
     */
    val platformDataFlow = MutableStateFlow<PlatformData?>(null)

    private val _cookieFlow = MutableStateFlow<String?>(null)
    /**
     * Emits the same values as _cookieFlow, logging each change.
     */
    var cookieFlow = _cookieFlow.map { it.also { Napier.d("cookieFlow changed") } }
    val loginTokenFlow = userPreference.loginTokenFlow

    val refreshTokenFlow = userPreference.refreshTokenFlow
    private val consentApprovedFlow = MutableStateFlow<Boolean?>(null)
    private val mutex = Mutex()

    // In the context of the authorized calls made while the mutex is held, so that a failed token
    // refresh within them (logoutAndExcludeInvalidatingRefreshToken) knows its caller holds it.
    private object MutexHeld : CoroutineContext.Element, CoroutineContext.Key<MutexHeld> {
        // Returning the object itself as its key lets currentCoroutineContext()[MutexHeld] find
        // this element.
        override val key: CoroutineContext.Key<*> get() = this
    }

    /**
     * Seeds the flows from the stored preferences, so observers see the persisted session before
     * any call is made.
     */
    init {
        platformDataFlow.value = getSelectedPlatform()
        _cookieFlow.value = getCookie()
        consentApprovedFlow.value = getConsent()
    }

    fun shouldShowWizard() = !onboardingPreference.onBoardingShown
    fun endWizard() {
        onboardingPreference.onBoardingShown = true
    }

    fun isNotificationPermissionSelected() = onboardingPreference.notificationPermissionIsSelected
    fun selectNotificationSelected() {
        onboardingPreference.notificationPermissionIsSelected = true
    }

    fun clearOnboardingCache() {
        onboardingPreference.onBoardingShown = false
        onboardingPreference.notificationPermissionIsSelected = false
    }

    /**
     * Setting the token also re-reads the stored cookie and consent into their flows, so
     * isLoggedIn and shouldShowConsent recompute from stored values.
     */
    private fun setLoginToken(loginToken: String?) {
        userPreference.loginToken = loginToken
        _cookieFlow.value = getCookie()
        consentApprovedFlow.value = getConsent()
    }

    suspend fun verifyCookie() {
        Napier.d("verifyCookie before lock")
        mutex.withLock {
            Napier.d("verifyCookie before in lock")
            // With no stored cookie, no platform or no platform URL there is nothing to verify,
            // and the method returns quietly.
            val cookie = getCookie() ?: return
            val kmmCookie = parseServerSetCookieHeader(cookie)

            val platformData = userPreference.platformData ?: return
            val siteUrl = platformData.urlWithProtocol ?: return
            val kmmStoredCookie = KMMCookieManager().getCookie(siteUrl, kmmCookie.name)
            Napier.d("verifyCookie webViewStoredCookie present=${kmmStoredCookie != null} kmmStoredCookie ${kmmCookie.name}")
            // Push attributes are refreshed on every verification that reaches this point,
            // whatever the cookie's state.
            updatePushNotificationAttributes(platformData)
            val expiresTimestamp = kmmCookie.expires?.timestamp
            Napier.d("verifyCookie expiresTimestamp $expiresTimestamp")
            if (expiresTimestamp == null) {
                return
            }

            // Example: a cookie expiring at 10:30 checked at 9:45 gives 9:30 < 9:45, so it is
            // refreshed; a refresh also happens when the cookie store holds a different value
            // under the same name.
            if (expiresTimestamp - ONE_HOUR_IN_MILLIS < Clock.System.now()
                    .toEpochMilliseconds() || (kmmStoredCookie != null && kmmStoredCookie != kmmCookie.value)
            ) {
                Napier.d("Request cookie on verifyCookie")
                // Passing true also accepts consent with the new cookie.
                val freshCookie = requestCookie(true)
                if (freshCookie == null) {
                    // The mutex is already held here, so logout is called without locking, since
                    // locking again would suspend forever.
                    logout(false)
                }
            }
        }

    }

    /**
     * Returns the cookie to use for a request, refreshing it under the mutex when it is near
     * expiry or out of step with the platform cookie store; returns null when no session data
     * exists.
     */
    internal suspend fun checkAndGetCookie(): String? {
        Napier.d("checkAndGetCookie before lock")
        return mutex.withLock {
            Napier.d("checkAndGetCookie in lock")
            val cookie = getCookie() ?: return null
            val kmmCookie = parseServerSetCookieHeader(cookie)

            val platformData = userPreference.platformData ?: return null
            val siteUrl = platformData.urlWithProtocol ?: return null
            val kmmStoredCookie = KMMCookieManager().getCookie(siteUrl, kmmCookie.name)
            val expiresTimestamp = kmmCookie.expires?.timestamp
            Napier.d("checkAndGetCookie expiresTimestamp $expiresTimestamp")
            if (expiresTimestamp == null) {
                return null
            }


            // A cookie that has not yet expired is copied into the platform cookie store when the
            // store has none under that name.
            if (expiresTimestamp > Clock.System.now().toEpochMilliseconds() && (kmmStoredCookie == null && kmmStoredCookie != kmmCookie.value)) {
                KMMCookieManager().storeCookie(siteUrl, cookie)
            }

            val currentTime = Clock.System.now().toEpochMilliseconds()
            val isExpiring = expiresTimestamp - ONE_HOUR_IN_MILLIS < currentTime
            val storedAndServerCookiesAreDifferent =
                kmmStoredCookie != null && kmmStoredCookie != kmmCookie.value
            if (isExpiring || storedAndServerCookiesAreDifferent) {
                // Throttle cookie refresh requests to one per five seconds.
                val readyForCheck = (userPreference.lastCookieCheck + 5000) < currentTime
                if (readyForCheck) {
                    // The timestamp is written before the request, so a failing request still
                    // counts toward the throttle.
                    userPreference.lastCookieCheck = Clock.System.now().toEpochMilliseconds()
                    Napier.d("checkAndGetCookie Request cookie on check and get cookie")
                    // Consent is accepted with the new cookie only if it was already stored as
                    // approved.
                    val consent = userPreference.consent ?: false
                    val freshCookie = requestCookie(consent)
                    if (freshCookie == null) {
                        logout(false)
                    }
                    // Null here means the refresh failed and the session has just been cleared.
                    return freshCookie
                } else {
                    Napier.d("checkAndGetCookie readyForCheck = $readyForCheck")
                }
            } else {
                Napier.d("checkAndGetCookie is not expired")
            }
            return cookie
        }
    }

    fun onPlatformSelected(platform: PlatformData?) {
        userPreference.platformData = platform
        platformDataFlow.value = platform
    }

    /**
     * Not guarded by the mutex; any network error yields an empty list.
     */
    suspend fun searchPlatform(query: String): List<PlatformData> =
        when (val response = platformApi.searchPlatform(query)) {
            is NetworkResult.Success -> response.data
            is NetworkResult.Error -> emptyList()
        }

    suspend fun login(
        username: String,
        password: String,
        platformData: PlatformData
    ): Pair<Boolean, LegacyError?> = mutex.withLock {
        // The password is sent Base64 encoded, and pwdEncoding tells the server which encoding was
        // used.
        val loginResponse = platformApi.login(
            LoginRequest(
                username = username,
                password = password.encodeBase64(),
                platformUrl = platformData.url,
                language = nativeAppHandler.getLanguageCode(),
                pwdEncoding = PasswordEncoding.BASE64.key
            )
        )
        val loginToken = loginResponse?.authorization?.token
        if (loginToken?.isNotEmpty() == true) {
            setLoginToken(loginToken)
        }
        val refreshToken = loginResponse?.authorization?.refreshToken
        var cookie: String? = null
        if (refreshToken?.isNotEmpty() == true) {
            // The refresh token is saved first because requestCookie reads it from the preferences
            // by default.
            setRefreshToken(refreshToken)
            println("Request cookie on login")
            cookie = requestCookie()
            if (cookie == null) {
                logout(false)
            }
        }
        // Login only counts as successful when both a login token and a cookie were obtained.
        val isLoggedIn = !loginToken.isNullOrEmpty() && cookie != null
        // Consent is approved whenever the platform shows no disclaimer, whatever the login
        // result.
        if (!platformData.showDisclaimer) {
            approveConsent()
        }
        isLoggedIn to loginResponse?.error?.legacy
    }

    suspend fun loginSaml(
        uid: String,
        hash: String,
        platformData: PlatformData
    ): Pair<Boolean, LegacyError?> = mutex.withLock {
        val samlLoginResponse = platformApi.loginSAML(
            LoginRequestSaml(
                uid = uid,
                hash = hash,
                platformUrl = platformData.url
            )
        )
        val loginToken = samlLoginResponse?.authorization?.token
        if (loginToken?.isNotEmpty() == true) {
            setLoginToken(loginToken)
        }
        val refreshToken = samlLoginResponse?.authorization?.refreshToken
        var cookie: String? = null
        if (refreshToken?.isNotEmpty() == true) {
            setRefreshToken(refreshToken)
            println("Request cookie on login")
            // The refresh token is passed explicitly; unlike password login, this path never
            // approves consent.
            cookie = requestCookie(refreshToken = refreshToken)
            if (cookie == null) {
                logout(false)
            }
        }
        val isLoggedIn = !loginToken.isNullOrEmpty() && cookie != null
        isLoggedIn to samlLoginResponse?.error?.legacy
    }

    /**
     * Callers that already hold the mutex pass false; the default locks first.
     */
    suspend fun logout(shouldLock: Boolean = true) {
        Napier.d("logout shouldLock=$shouldLock")
        if (!shouldLock) {
            cleanUp(false)
        } else {
            mutex.withLock {
                cleanUp(false)
            }
        }
    }

    suspend fun logoutAndExcludeInvalidatingRefreshToken() {
        // Skips locking when the calling coroutine holds the mutex, since it would otherwise
        // deadlock; any other caller waits for the mutex.
        if (currentCoroutineContext()[MutexHeld] != null) {
            cleanUp(true)
        } else {
            mutex.withLock {
                cleanUp(true)
            }
        }
    }

    /**
     * The refresh token is invalidated on the server before it is cleared locally, because
     * setRefreshToken(null) below would remove it. Passing true skips that call.
     */
    private suspend fun cleanUp(excludeInvalidatingRefreshToken: Boolean = false) {
        Napier.d("cleanUp excludeInvalidatingRefreshToken=$excludeInvalidatingRefreshToken")
        if (!excludeInvalidatingRefreshToken) {
            getRefreshToken()?.let {
                // Runs with MutexHeld, so a failure inside this call that triggers
                // logoutAndExcludeInvalidatingRefreshToken does not try to lock again.
                withContext(MutexHeld) { platformApi.invalidateToken(RefreshTokenRequest(refreshToken = it)) }
            }
        }
        // Clearing proceeds in this order: platform cookies, tokens, consent, cookie, push
        // attributes and saved search queries.
        KMMCookieManager().removeAllCookies()
        setRefreshToken(null)
        setLoginToken(null)
        setConsent(null)
        setCookie(null)
        updatePushNotificationAttributes(null)
        searchRepository.removeAllSearchQueries()
        Napier.d("cleanUp end")
    }

    /**
     * Not guarded by the mutex; login calls it while holding the lock.
     */
    suspend fun approveConsent() {
        setConsent(true)
        updatePushNotificationAttributes(userPreference.platformData)
    }

    suspend fun requestHomeUrlWithLang(url: String) {
        mutex.withLock {
            // The cookie is read straight from preferences, with no expiry check.
            val cookie = getCookie()
            val result = platformApi.requestHomeUrlWithSelectedLang(url = url, cookie = cookie)
            if (result) {
                Napier.d("Change language success")
            } else {
                Napier.d("Change language failed")
            }
        }
    }

    fun reloadPlatformData() {
        platformDataFlow.value = getSelectedPlatform()
    }

    suspend fun getTeaserBrands(): List<BrandDTO> = mutex.withLock {
        when (val response = platformApi.requestTeaserBrands()) {
            is NetworkResult.Success -> response.data
            is NetworkResult.Error -> emptyList()
        }
    }

    /**
     * Records the server's answer as the consent state; on refusal, push attributes are reset with
     * no platform.
     */
    private suspend fun approveConsentSilently(cookie: String): Boolean {
        val consentApproved = platformApi.acceptConsent(cookie)
        setConsent(consentApproved)
        if (!consentApproved) {
            updatePushNotificationAttributes(null)
        }
        return consentApproved
    }

    private fun getSelectedPlatform(): PlatformData? {
        return userPreference.platformData
    }

    private fun getCookie() = userPreference.cookie

    private fun getConsent() = userPreference.consent

    private fun updatePushNotificationAttributes(platformData: PlatformData?) {
        corePushNotificationClient.shouldUpdatePlatformAttributes(platformData)
    }

    private fun setCookie(cookie: String?) {
        userPreference.cookie = cookie
        _cookieFlow.value = cookie
    }

    /**
     * The default refresh token is read from preferences at call time. A missing token returns
     * null without a network call, while a failed request also clears the stored cookie.
     */
    private suspend fun requestCookie(
        approveSilently: Boolean = false,
        refreshToken: String? = getRefreshToken()
    ): String? {
        refreshToken ?: return null
        val requestCookie = withContext(MutexHeld) { platformApi.requestCookie(RefreshTokenRequest(refreshToken)) }
        requestCookie ?: run {
            setCookie(null)
            return null
        }
        val siteUrl = userPreference.platformData?.urlWithProtocol
        // The new cookie goes into the platform cookie store only when a platform URL is known;
        // preferences and cookieFlow are updated regardless.
        if (siteUrl != null) KMMCookieManager().storeCookie(siteUrl, requestCookie)
        if (approveSilently) {
            // The returned result is not checked, so a refused consent still leaves the new cookie
            // in place.
            approveConsentSilently(requestCookie)
        }
        setCookie(requestCookie)
        return requestCookie
    }

    private fun getLoginToken(): String? = userPreference.loginToken

    private fun getRefreshToken(): String? = userPreference.refreshToken

    private fun setRefreshToken(refreshToken: String?) {
        userPreference.refreshToken = refreshToken
    }

    /**
     * The value is tri-state: null means no decision stored, which shouldShowConsent treats the
     * same as false.
     */
    private fun setConsent(approved: Boolean?) {
        userPreference.consent = approved
        consentApprovedFlow.value = approved
    }

    /**
     * platformDataFlow is combined only so that a platform change triggers a new emission; its
     * value is ignored. Logged in means a non-empty login token and a non-empty cookie.
     */
    val isLoggedIn =
        combine(
            platformDataFlow,
            userPreference.loginTokenFlow,
            _cookieFlow
        ) { _: PlatformData?, loginToken: String?, cookie: String? ->
            !loginToken.isNullOrEmpty() && cookie.isNullOrEmpty().not()
        }.distinctUntilChanged()

    /**
     * Shows consent only for a logged-in session on a platform with showDisclaimer set whose
     * consent is not stored as true; a null consent counts as not approved.
     */
    val shouldShowConsent: Flow<Boolean> = combine(
        platformDataFlow,
        userPreference.loginTokenFlow,
        _cookieFlow,
        consentApprovedFlow
    ) { platformData: PlatformData?, loginToken: String?, cookie: String?, consentApproved: Boolean? ->
        !cookie.isNullOrEmpty()
                && !loginToken.isNullOrEmpty()
                && platformData?.showDisclaimer == true
                && consentApproved != true
    }.distinctUntilChanged()
}
