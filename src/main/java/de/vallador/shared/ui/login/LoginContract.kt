/*
 * Defines the messages of a login screen: Event values carry user input in, Effect values report
 * one-off outcomes such as login or scan results, and State holds the whole screen snapshot.
 * SearchMode and BrandDisplay are enums that State stores. Every State field except suggestions
 * has a default, so a State can be built from a suggestion list alone.
 */
package de.vallador.shared.ui.login

import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.network.login.PlatformText
import de.vallador.shared.data.network.platform.BrandDTO
import de.vallador.shared.data.network.platform.PlatformDesignDTO
import de.vallador.shared.ui.base.ViewEvent
import de.vallador.shared.ui.base.ViewSideEffect
import de.vallador.shared.ui.base.ViewState

sealed class LoginContract {
    sealed class Event : ViewEvent {
        data class PlatformSelected(val platform: PlatformData) : Event()
        data class SearchPlatform(val query: String) : Event()
        data class LoginPressed(val email: String, val password: String) : Event()
        data class CheckEmail(val email: String) : Event()
        data object ClearInvalidStates: Event()
        data object AcceptConsent : Event()
        data class LoginSaml(
            val uid: String,
            val hash: String
        ) : Event()

        /**
         * Carries the scanned QR code text unparsed. ScanSuccess or ScanError are the Effect
         * values that can report its outcome.
         */
        data class ScanResult(
            val qrCodeResult: String,
        ) : Event()

        data object Logout: Event()

        data object BackToSelection: Event()

        data object ScanSelected: Event()

        data object ResetContactSupportDialog: Event()

        /**
         * Has no payload, so whatever handles it must work out the new collapsed value itself, for
         * example from State.brandsCollapsed, which starts as true.
         */
        data object BrandCollapseStateChanged: Event()
    }

    sealed class Effect : ViewSideEffect {
        data object LoginSuccess : Effect()
        data object LoginFailed : Effect()
        data object LoginSamlFailed : Effect()
        data object UserSignedIn: Effect()
        data object ScanSuccess: Effect()
        data object ScanError: Effect()
    }

    /**
     * State starts in NONE.
     */
    enum class SearchMode { NONE, SCAN }

    /**
     * State starts with TEXT.
     */
    enum class BrandDisplay {
        TEXT,
        IMAGE
    }

    /**
     * Copies of this data class replace whole snapshots. platform, errorMessage, platformDesign
     * and platformTexts start null and the list fields start empty until a handler sets them.
     */
    data class State(
        val suggestions: List<PlatformData>,
        val platform: PlatformData? = null,
        val searchInProgress: Boolean = false,
        val searchQuery: String = "",

        // Auth state
        val isLoading: Boolean = false,
        val searchMode: SearchMode = SearchMode.NONE,
        val isInvalidEmail: Boolean = false,
        val isInvalidPassword: Boolean = false,
        val isInvalidInput: Boolean = false,
        val errorMessage: String? = null,
        val showConsent: Boolean = false,
        val brands: List<BrandDTO> = emptyList(),
        val brandsCollapsed: Boolean = true,
        val brandDisplay: BrandDisplay = BrandDisplay.TEXT,
        val showScanButton: Boolean = true,
        val showContactSupportDialog: Boolean = false,

        val platformDesign: PlatformDesignDTO? = null,
        val platformTexts: Map<String, PlatformText>? = null,
        val cookies: List<String> = listOf(),
        val faqSections: List<FaqSection> = listOf(),
        val legalNoticeUrl: String = "",
        val privacyUrl: String = "",
        val termsOfUseUrl: String = "",
        val accessibilityUrl: String = "",
        val loginUrl: String = "",
        val isAssociate: Boolean = false,
        val xRequestedId: String = "",
    ) : ViewState
}
