/*
 * Defines the screen state, the toggle events and the side-effect type used by the developer
 * options view models; each event carries no data, and the implementing view model handles each
 * one by negating a State flag.
 */
package de.vallador.shared.ui.settings.developer

import de.vallador.shared.JwtTokenData
import de.vallador.shared.ui.base.ViewEvent
import de.vallador.shared.ui.base.ViewSideEffect
import de.vallador.shared.ui.base.ViewState

sealed class DeveloperOptionsContract {
    /**
     * Defaults are empty strings, false and null; a view model shows these until its sources emit.
     */
    data class State(
        val jwtToken: String = "",
        val refreshToken: String = "",
        val cookie: String = "",
        val dummyErrorPageEnabled: Boolean = false,
        val expirationCookieTimeSecondsGMT: Long? = null,
        val jwtTokenData: JwtTokenData? = null,
        val mockApiEnabled: Boolean = false,
        val bypassAppInfoCache: Boolean = false
    ) : ViewState

    sealed class Event : ViewEvent {
        data object ToggleDummyErrorPage : Event()
        data object ToggleMockApi : Event()
        data object ToggleAppInfoCache : Event()
    }

    sealed class Effect : ViewSideEffect
}
