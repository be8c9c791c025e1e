/*
 * Defines the settings screen's contract: the events it accepts, a side-effect type with no
 * members, and the immutable state the screen shows.
 */
package de.vallador.shared.ui.settings

import de.vallador.shared.ui.base.ViewEvent
import de.vallador.shared.ui.base.ViewSideEffect
import de.vallador.shared.ui.base.ViewState

sealed class SettingsContract {
    sealed class Event : ViewEvent {
        data object Logout: Event()
        /**
         * This event carries a URL, not a language code.
         */
        data class UpdateLanguage(val url: String): Event()
    }

    sealed class Effect : ViewSideEffect {

    }

    /**
     * Optional links default to null, text to an empty string and flags to false, so a default
     * State has no links and every option flag off.
     */
    data class State(
        val baseUrl: String = "",
        val myDataUrl: String? = null,
        val ideasUrl: String? = null,
        val termsOfUseUrl: String? = null,
        val legalNoticeUrl: String? = null,
        val privacyUrl: String? = null,
        val accessibilityUrl: String? = null,
        val deleteAccessUrl: String? = null,
        val supportRequestsUrl: String? = null,
        val coreModuleVersion: String = "",
        val showExperimentalFeatures: Boolean = false,
        val showDeveloperOptions: Boolean = false,
        val showNotificationOption: Boolean = false,
        val consentApproved: Boolean = false,
        val languages: List<String> = emptyList()
    ) : ViewState
}
