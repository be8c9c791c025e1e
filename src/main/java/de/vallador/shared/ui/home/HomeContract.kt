/*
 * Defines the home screen's contract: an immutable State snapshot, the Events sent in and the
 * one-time Effects sent out, each tied to the shared base view interfaces.
 */
package de.vallador.shared.ui.home

import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.domain.model.AppInfo
import de.vallador.shared.ui.base.ViewEvent
import de.vallador.shared.ui.base.ViewSideEffect
import de.vallador.shared.ui.base.ViewState

sealed class HomeContract {

    /**
     * Every field has a default, so State() gives a blank start value; isLoggedIn starts true,
     * text fields start empty and platform and appInfo start null.
     */
    data class State(
        val platformName: String = "",
        val homeUrl: String = "",
        val baseUrl: String = "",
        val nearbyUrl: String = "",
        val categoryUrl: String = "",
        val bookmarksUrl: String = "",
        val profileUrl: String = "",
        val searchUrl: String = "",
        val cookies: List<String> = emptyList(),
        val isLoggedIn: Boolean = true,
        val dummyErrorPageEnabled: Boolean = false,
        val isAssociate: Boolean = false,
        val platform: PlatformData? = null,
        val showConsent: Boolean = false,
        val appInfo: AppInfo? = null,
        val startPage: String = "",
        val isLoading: Boolean = false
    ) : ViewState

    sealed class Event : ViewEvent {
        data object ApproveConsent : Event()
        /**
         * A data class, so each request carries its own delay, which is 2000 when none is given.
         */
        data class ApproveConsentDelayed(val delay: Long = 2000) : Event()
        object Logout : Event()
        object VerifyCookie : Event()
        data object OnItemReselected : Event()
    }

    /**
     * Reselected is the only Effect, so one branch covers every case.
     */
    sealed class Effect : ViewSideEffect {
        data object Reselected : Effect()
    }

}
