/*
 * Mirrors the stored tokens, the cookie and the developer flags into screen state, and turns
 * toggle events into preference writes. Init collects six flows in viewModelScope, and each copies
 * its value into State through setState. handleEvents never calls setState, so a toggled flag
 * appears on screen only when its source flow emits the new value.
 */
package de.vallador.shared.ui.settings.developer

import de.vallador.shared.JwtParser
import de.vallador.shared.data.preferences.app.AppInfoPreference
import de.vallador.shared.data.preferences.settings.SettingsPreference
import de.vallador.shared.domain.GetCookieUsecase
import de.vallador.shared.domain.GetDummyErrorPageStateUseCase
import de.vallador.shared.domain.GetLoginTokenUsecase
import de.vallador.shared.domain.GetRefreshTokenUsecase
import de.vallador.shared.domain.UpdateDummyErrorPageStateUseCase
import de.vallador.shared.ui.settings.developer.DeveloperOptionsContract.Event
import de.vallador.shared.ui.settings.developer.DeveloperOptionsContract.State

import io.ktor.http.parseServerSetCookieHeader

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class DeveloperOptionsViewModelImp(
    getCookieUsecase: GetCookieUsecase,
    getLoginTokenUsecase: GetLoginTokenUsecase,
    getRefreshTokenUsecase: GetRefreshTokenUsecase,
    getDummyErrorPageStateUseCase: GetDummyErrorPageStateUseCase,
    private val updateDummyErrorPageStateUseCase: UpdateDummyErrorPageStateUseCase,
    private val settingsPreference: SettingsPreference,
    private val appInfoPreference: AppInfoPreference
) : DeveloperOptionsViewModel() {

    /**
     * Emissions from different flows can arrive in any order, and each copy changes only its own
     * fields.
     */
    init {
        getCookieUsecase()
            .onEach { cookie ->
                // Cookie expiry is in milliseconds; the state keeps seconds
                val expirationCookieTimeSecondsGMT = cookie?.let { parseServerSetCookieHeader(it).expires?.timestamp }?.div(1000)
                // A null cookie, or one with no expires attribute, stores 0L rather than null. For
                // example, an expiry of 1700000000000 ms is stored as 1700000000.
                setState { copy(cookie = cookie.orEmpty(), expirationCookieTimeSecondsGMT = expirationCookieTimeSecondsGMT ?: 0L) }
            }
            .launchIn(viewModelScope)
        // A null token clears both the raw token and its decoded payload. A non-null token is
        // decoded by a new JwtParser on each emission.
        getLoginTokenUsecase()
            .onEach { token ->
                val jwtTokenData = token?.let {
                    val jwtParser = JwtParser()
                    jwtParser.getPayload(it)
                }
                setState { copy(jwtToken = token.orEmpty(), jwtTokenData = jwtTokenData) }
            }
            .launchIn(viewModelScope)

        getRefreshTokenUsecase()
            .onEach { token ->
                setState { copy(refreshToken = token.orEmpty()) }
            }
            .launchIn(viewModelScope)

        getDummyErrorPageStateUseCase()
            .onEach { state ->
                setState { copy(dummyErrorPageEnabled = state) }
            }
            .launchIn(viewModelScope)

        settingsPreference.disableAppInfoCacheFlow
            .onEach {
                setState { copy(bypassAppInfoCache = it) }
            }
            .launchIn(viewModelScope)

        settingsPreference.enableMockDataFlow
            .onEach {
                setState { copy(mockApiEnabled = it) }
            }
            .launchIn(viewModelScope)
    }

    override fun setInitialState(): State = State()

    override fun handleEvents(event: Event) {

        when (event) {
            is Event.ToggleDummyErrorPage -> {
                // The new value is the negation of the flag currently on screen, not of the stored
                // value.
                val newState = !viewState.value.dummyErrorPageEnabled
                updateDummyErrorPageStateUseCase(newState)
            }

            Event.ToggleAppInfoCache -> {
                settingsPreference.disableAppInfoCache = !viewState.value.bypassAppInfoCache
                // This clears only the app info request time, while the mock API toggle also
                // clears the cached appInfo.
                appInfoPreference.lastRequestTimeAppInfo = null
            }
            Event.ToggleMockApi -> {
                settingsPreference.enableMockData = !viewState.value.mockApiEnabled
                // Switching the mock API clears both the cached appInfo and its last request time.
                appInfoPreference.appInfo = null
                appInfoPreference.lastRequestTimeAppInfo = null
            }
        }
    }
}
