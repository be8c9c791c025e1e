/*
 * Fetches platform categories, design, texts and info through PlatformApi, saves design and info
 * results in UserPreference and publishes the design on a state flow. All network requests run
 * under one Mutex so they never overlap. getPlatformDesign may call getPlatformInfo while it
 * already holds that lock. Because Mutex is not reentrant, a MutexHeld context element tells
 * getPlatformInfo not to lock again. Network errors become an empty list or null instead of
 * exceptions, and a failed design request also clears the stored design.
 */
package de.vallador.shared.data.repository

import de.vallador.shared.data.network.PlatformApi
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.network.login.PlatformText
import de.vallador.shared.data.network.platform.LoginType
import de.vallador.shared.data.network.platform.PlatformCategoryDTO
import de.vallador.shared.data.network.platform.PlatformDesignDTO
import de.vallador.shared.data.network.platform.PlatformInfo
import de.vallador.shared.data.network.util.NetworkError
import de.vallador.shared.data.network.util.NetworkResult
import de.vallador.shared.data.preferences.user.UserPreference
import de.vallador.shared.ui.main.PlatformDesign
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PlatformRepository(
    private val platformApi: PlatformApi,
    private val userPreference: UserPreference,
) {
    /**
     * Serializes the API calls of this repository; a coroutine that holds it and tries to lock it
     * again suspends forever.
     */
    private val mutex: Mutex = Mutex()

    // In the context of getPlatformInfo when called with the mutex held.
    private object MutexHeld : CoroutineContext.Element, CoroutineContext.Key<MutexHeld> {
        // Returning the object itself lets MutexHeld act as both element and key, so
        // currentCoroutineContext()[MutexHeld] finds it.
        override val key: CoroutineContext.Key<*> get() = this
    }

    /**
     * Starts with the saved design, so collectors see the last stored value before any request; it
     * is written together with userPreference.platformDesign.
     */
    val platformDesignFlow: MutableStateFlow<PlatformDesign?> = MutableStateFlow(userPreference.platformDesign)

    suspend fun requestGetPlatformCategories(): List<PlatformCategoryDTO> {
        mutex.withLock {
            val categories: List<PlatformCategoryDTO> = when (
                val result: NetworkResult<List<PlatformCategoryDTO>, NetworkError> = platformApi.getPlatformCategories()
            ) {
                is NetworkResult.Success -> result.data
                is NetworkResult.Error -> emptyList()
            }
            // On a network error the list is empty; otherwise categories whose name is null are
            // dropped.
            return (categories.filter { it.name != null })
        }
    }

    suspend fun getPlatformDesign(): PlatformDesignDTO? {
        mutex.withLock {
            // try to recover the short name from the platform url
            if (userPreference.platformData?.shortName.isNullOrEmpty())
                // Runs only when shortName is null or empty. The result is discarded: the call is
                // made so it rewrites userPreference.platformData, and MutexHeld keeps it from
                // locking the mutex held here.
                withContext(MutexHeld) { getPlatformInfo() }

            return when (val result: NetworkResult<PlatformDesignDTO, NetworkError> = platformApi.requestPlatformDesign()) {
                is NetworkResult.Success -> result.data.also { platformDesign: PlatformDesignDTO ->
                    val design = platformDesign.design

                    // Each of the four general colors takes the first entry with a matching id; a
                    // missing entry or null value leaves the field null, and any other value is
                    // normalized.
                    val backgroundPrimary = design.colors.general
                        .firstOrNull { color -> color.id == "nrCbg3_1" }
                        ?.value
                        ?.let { normalizeColorString(it) }

                    val backgroundSecondary = design.colors.general
                        .firstOrNull { color -> color.id == "nrCbg3_2" }
                        ?.value
                        ?.let { normalizeColorString(it) }

                    val backgroundButton = design.colors.general
                        .firstOrNull { color -> color.id == "nrCbg3_3" }
                        ?.value
                        ?.let { normalizeColorString(it) }

                    val backgroundNavigation = design.colors.general
                        .firstOrNull { color -> color.id == "nrCbg3_4" }
                        ?.value
                        ?.let { normalizeColorString(it) }

                    // A null header color stays null, while an empty or "NULL" string becomes
                    // "#FFFFFF" through normalizeColorString.
                    val backgroundHeader = design.headerMobile
                        .backgroundColor
                        ?.let { normalizeColorString(it) }

                    val logoAsset = design.headerMobile.logoAsset

                    // store the data
                    val preferenceHolder = PlatformDesign(
                        nrCbg3_1 = backgroundPrimary,
                        nrCbg3_2 = backgroundSecondary,
                        nrCbg3_3 = backgroundButton,
                        nrCbg3_4 = backgroundNavigation,
                        headerMobileBackgroundColor = backgroundHeader,
                        logoAsset = logoAsset
                    )
                    // Preference and flow get the same instance, so stored and observed designs
                    // match; the DTO itself is returned unchanged by also.
                    userPreference.platformDesign = preferenceHolder
                    platformDesignFlow.value = preferenceHolder
                }
                is NetworkResult.Error -> {
                    // clearSelectedPlatform does not suspend or touch the mutex, so it can run
                    // here while the lock is held.
                    clearSelectedPlatform()
                    null
                }
            }
        }
    }

    suspend fun getPlatformTexts(): Map<String, PlatformText>? {
        mutex.withLock {
            // Any error returns null, so callers cannot tell an error apart from having no texts.
            return when (val result: NetworkResult<Map<String, PlatformText>, NetworkError> = platformApi.requestPlatformTexts()) {
                is NetworkResult.Success -> result.data
                is NetworkResult.Error -> null
            }
        }
    }

    fun clearSelectedPlatform() {
        userPreference.platformDesign = null
        platformDesignFlow.value = null
    }

    suspend fun getPlatformInfo(): PlatformInfo? {
        // With no saved data or URL, this returns null without a request and without changing
        // preferences.
        val platformUrl: String = userPreference.platformData?.url ?: ""
        if (platformUrl.isNotEmpty())
            return getPlatformInfo(platformUrl)
        return null
    }

    suspend fun getPlatformInfo(
        platformUrl: String
    ): PlatformInfo? {
        // skip locking when the caller already holds the mutex, i.e. when called from getPlatformDesign
        val platformInfo: PlatformInfo? = if (currentCoroutineContext()[MutexHeld] == null) {
            // Mutex is not reentrant, so locking here while getPlatformDesign already holds it
            // would suspend forever; any other caller waits here for the mutex.
            mutex.withLock {
                when (val result = platformApi.requestPlatformInfo(platformUrl)) {
                    is NetworkResult.Success -> result.data
                    is NetworkResult.Error -> null
                }
            }
        } else {
            when (val result = platformApi.requestPlatformInfo(platformUrl)) {
                is NetworkResult.Success -> result.data
                is NetworkResult.Error -> null
            }
        }

        // Runs after the lock is released. If the request failed, the stored values are replaced
        // with defaults: shortName null, showDisclaimer true, no languages and EMAIL_PASSWORD. If
        // no platformData was saved, null is written back.
        val preferenceHolder: PlatformData? = userPreference.platformData?.copy(
            shortName = platformInfo?.shortName,
            showDisclaimer = platformInfo?.showDisclaimer ?: true,
            languages = platformInfo?.languages.orEmpty(),
            loginType = platformInfo?.loginType ?: LoginType.EMAIL_PASSWORD
        )
        userPreference.platformData = preferenceHolder

        return platformInfo
    }

    private fun normalizeColorString(colorString: String): String {
        // Check for "NULL" or empty input
        val normalizedInput = if (colorString.equals("NULL", ignoreCase = true) || colorString.isEmpty()) {
            "#FFFFFF"
        } else {
            colorString
        }

        // Remove '#' character if present
        var hexString = normalizedInput.trimStart('#')

        // Handle shorthand hex format (#RGB -> #RRGGBB)
        if (hexString.length == 3) {
            // Doubles each character, so "f0a" becomes "ff00aa".
            hexString = hexString.map { "$it$it" }.joinToString("")
        }

        // Validate hexString length and content
        if (hexString.length == 6 && isValidColorString(hexString)) {
            return "#$hexString"
        }

        // Return default white color if validation fails
        return "#FFFFFF"
    }

    private fun isValidColorString(input: String): Boolean {
        // Check if the string only contains valid hexadecimal characters
        return input.matches(Regex("^#?[0-9A-Fa-f]{6}\$"))
    }
}
