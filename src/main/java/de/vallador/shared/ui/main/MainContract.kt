/*
 * Groups the main UI's contract types: Event values describe user or system actions, State holds
 * the current immutable view data, and Effect values describe one-off actions such as navigation
 * or cookie updates.
 */
package de.vallador.shared.ui.main

import de.vallador.shared.ui.base.ViewEvent
import de.vallador.shared.ui.base.ViewSideEffect
import de.vallador.shared.ui.base.ViewState

sealed class MainContract {
    sealed class Event : ViewEvent {
        data object NotificationItemSelected : Event()
        data object OnboardingSeen : Event()
        data object ClearOnboardingCache : Event()
        data object EndWizard : Event()
        data class UsePlatformStatusBarColor(val usePlatformStatusBarColor: Boolean) : Event()
    }

    /**
     * Only isLoggedIn and shouldShowOnBoarding lack defaults, so every construction must supply
     * them; platformDesign stays null unless set.
     */
    data class State(
        val isLoggedIn: Boolean,
        val shouldShowOnBoarding: Boolean,
        val platformDesign: PlatformDesign? = null,
        val isLoading: Boolean = false,
        val notificationPermissionIsSelected: Boolean = false,
        val forcePlatformStatusBarColor: Boolean = false,
        val cookies: List<String> = listOf(),
    ) : ViewState

    sealed class Effect : ViewSideEffect {
        /**
         * Bundles the target url with its cookie strings so both arrive together.
         */
        data class UpdateCookieRequired(val url: String, val cookies: List<String>) : Effect()
        object NavigateToHome : Effect()
        object NavigateToLogin : Effect()
        object NavigateToOnboarding : Effect()
    }
}
