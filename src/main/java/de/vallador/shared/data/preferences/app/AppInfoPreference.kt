/*
 * Keeps the app-info response as JSON text and the last request time as a Long in the "app_info"
 * settings; appInfoFlow and appInfo read the same key, so a write through appInfo reaches the
 * flow.
 */
package de.vallador.shared.data.preferences.app

import com.russhwolf.settings.coroutines.getStringOrNullFlow
import de.vallador.shared.data.network.login.AppInfoResponse
import de.vallador.shared.data.preferences.createObservableSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class AppInfoPreference {

    private val preferences = createObservableSettings("app_info")

    /**
     * Emits null while the key is absent; stored text that does not decode as AppInfoResponse
     * throws inside the flow.
     */
    val appInfoFlow: Flow<AppInfoResponse?> =
        preferences.getStringOrNullFlow(PREF_APP_INFO).map { appInfoString ->
            appInfoString?.let { Json.decodeFromString<AppInfoResponse>(it) }
        }

    var appInfo: AppInfoResponse?
        get() = preferences.getStringOrNull(PREF_APP_INFO)?.let {
            Json.decodeFromString<AppInfoResponse>(it)
        }
        set(appInfo) {
            // Null removes the key, so both this getter and appInfoFlow then yield null.
            if (appInfo != null) {
                preferences.putString(PREF_APP_INFO, Json.encodeToString(appInfo))
            } else {
                preferences.remove(PREF_APP_INFO)
            }
        }

    /**
     * An absent key reads as 0, never null; setting null removes the key, so later reads give 0
     * again.
     */
    var lastRequestTimeAppInfo: Long?
        get() = preferences.getLong(PREF_LAST_REQUEST_TIME_APP_INFO, 0L)
        set(lastRequestTimeAppInfo) {
            if (lastRequestTimeAppInfo != null) {
                preferences.putLong(PREF_LAST_REQUEST_TIME_APP_INFO, lastRequestTimeAppInfo)
            } else {
                preferences.remove(PREF_LAST_REQUEST_TIME_APP_INFO)
            }
        }

    companion object {

        const val PREF_APP_INFO = "keyAppInfo"
        const val PREF_LAST_REQUEST_TIME_APP_INFO = "keyLastRequestTimeAppInfo"
    }
}
