/*
 * Holds app-wide keys, deep-link templates and header values, and derives per-build values from
 * BuildConfig.FLAVOR. The computed properties additionalHeaders, configCountry and userAgent are
 * re-evaluated on every read. The first two share xRequestedWithValue. userAgent needs Koin
 * started with a KmmHttpFunctionsProvider binding before it is read.
 */
package de.vallador.app.utils

import de.vallador.app.BuildConfig
import de.vallador.shared.KmmHttpFunctionsProvider
import de.vallador.shared.config.Country
import de.vallador.shared.getCBHeaderAppVersionFormat
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object Constants {
    const val KEY_ENVIRONMENT = "keyEnvironment"
    const val KEY_CUSTOM_API_CONFIG = "keyCustomApiConfig"
    const val KEY_MELREREL_SERVER = "keyMelrerelServer"
    const val KEY_LANDSCAPE_MODE = "keyLandscapeMode"
    const val JAVA_SCRIPT_HANDLER_NAME = "android_cbg3app_interface"
    const val SP_DEV_MODE = "devmode"

    const val DATA_STORE_DEV_MODE = "dataStoreDevMode"

    private const val X_REQUESTED_WITH_KEY = "x-requested-with"
    const val X_REQUESTED_WITH_VALUE = "Android/club.benefitsatwork.app"
    private const val X_APP_VERSION_WITH_KEY = "x-app-version"

    const val MAPP_PLATFORM_NAME_KEY = "platform_name"
    const val MAPP_PLATFORM_ID_KEY = "platform_id"
    const val MAPP_PLATFORM_URL_KEY = "platform_url"
    const val MAPP_PLATFORM_USER_LANGUAGE_KEY = "platform_user_language"

    /**
     * The braced placeholders match the PARAM_ constants below by name, for example {query} and
     * PARAM_QUERY.
     */
    const val DEEP_LINK_SEARCH_URI = "cbenefclub://search/?query={query}"
    const val DEEP_LINK_CATEGORY_URI = "cbenefclub://open-category/?categoryId={categoryId}"
    const val DEEP_HIGHLIGHTS_URI = "cbenefclub://navigate/?urlPath={urlPath}"
    const val DEEP_LINK_SETTINGS_ACCOUNT_URI = "cbenefclub://go/settings"
    const val DEEP_LINK_OPEN_NEARBY_URI = "cbenefclub://go/nearby"
    const val DEEP_LINK_OPEN_BOOKMARKS_URI = "cbenefclub://go/bookmarks"

    const val PARAM_URL_PATH = "urlPath"
    const val PARAM_QUERY = "query"
    const val PARAM_CATEGORY_ID = "categoryId"

    /**
     * Builds a new map on every read, and the version header falls back to an empty string when
     * the format function returns null.
     */
    val additionalHeaders: Map<String, String>
        get() = mapOf(
                X_REQUESTED_WITH_KEY to xRequestedWithValue,
                X_APP_VERSION_WITH_KEY to "".getCBHeaderAppVersionFormat().orEmpty()
        )

    /**
     * Any flavor not listed here, including an unknown one, yields Country.DE, and every variant
     * receives the same requested-with value.
     */
    val configCountry: Country
        get() = when (BuildConfig.FLAVOR) {
            "poland" -> Country.PL(xRequestedWithValue)
            "turkey" -> Country.TR(xRequestedWithValue)
            "austria" -> Country.AT(xRequestedWithValue)
            "benelux" -> Country.BE(xRequestedWithValue)
            "italy" -> Country.IT(xRequestedWithValue)
            "spain" -> Country.ES(xRequestedWithValue)
            "portugal" -> Country.PT(xRequestedWithValue)
            "switzerland" -> Country.CH(xRequestedWithValue)
            else -> Country.DE(xRequestedWithValue)
        }

    /**
     * Substitutes every "debug" substring with "alpha" before the value is used in headers or
     * Country.
     */
    private val xRequestedWithValue: String
        get() = X_REQUESTED_WITH_VALUE.replace("debug", "alpha")

    /**
     * Returns the last two split parts joined by dots with a leading dot, or the input unchanged
     * when the split yields fewer than two parts.
     */
    fun extractDomain(url: String): String {
        val parts = url.split(*charArrayOf())
        return if (parts.size >= 2) {
            ("." + parts.takeLast(2).joinToString("."))
        } else {
            url // Return the original domain if it's not in the expected format
        }
    }

    // Resolved through a throwaway Koin component on every access
    val userAgent: String
        get() = object : KoinComponent {
            // The lazy inject delegate resolves as soon as value is read on the next line, so if
            // Koin has not been started with this binding, the access throws.
            val value: KmmHttpFunctionsProvider by inject()
        }.value.getUserAgent()
}
