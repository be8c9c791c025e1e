/*
 * Keeps app-wide switches and a request ID in an observable key-value store named "settings". Each
 * property reads and writes its own key, and assigning null deletes that key. Three of the
 * switches also come as flows, which give false while their key is absent.
 */
package de.vallador.shared.data.preferences.settings

import com.russhwolf.settings.coroutines.getBooleanFlow
import de.vallador.shared.data.preferences.createObservableSettings
import kotlinx.coroutines.flow.Flow
import kotlin.uuid.Uuid

class SettingsPreference {
    companion object {
        const val PREF_BRAND_LOGOS = "keyBrandLogos"
        const val PREF_SCAN_ICON = "keyScanIcon"
        const val PREF_X_REQUEST_ID = "keyXRequestID"
        const val PREF_KEY_DISABLE_APP_INFO_CACHE = "keyDisableAppInfoCache"

        const val PREF_KEY_ENABLE_MOCK_DATA = "keyEnableMockData"

        const val PREF_DUMMY_ERROR_PAGE_STATE = "keyDummyErrorPageState"
    }

    /**
     * The store has to be observable because the flow properties subscribe to it. The setters
     * write to this same instance, so their changes reach those flows.
     */
    private val preferences = createObservableSettings(name = "settings")

    /**
     * Emits the stored value and again on each change. A removed key shows here as false, while
     * dummyErrorPageState returns null for it.
     */
    val dummyErrorPageStateFlow: Flow<Boolean> = preferences.getBooleanFlow(PREF_DUMMY_ERROR_PAGE_STATE, false)

    val enableMockDataFlow: Flow<Boolean> = preferences.getBooleanFlow(PREF_KEY_ENABLE_MOCK_DATA, false)

    val disableAppInfoCacheFlow: Flow<Boolean> = preferences.getBooleanFlow(PREF_KEY_DISABLE_APP_INFO_CACHE, false)

    /**
     * Null means the key was never set. Writing null removes the key rather than storing false, so
     * it brings back the unset state.
     */
    var showBrandsAsImage: Boolean?
        get() = preferences.getBooleanOrNull(PREF_BRAND_LOGOS)
        set(value) = if (value != null) preferences.putBoolean(PREF_BRAND_LOGOS, value) else preferences.remove(PREF_BRAND_LOGOS)

    var showScanIcon: Boolean?
        get() = preferences.getBooleanOrNull(PREF_SCAN_ICON)
        set(value) = if (value != null) preferences.putBoolean(PREF_SCAN_ICON, value) else preferences.remove(PREF_SCAN_ICON)

    var dummyErrorPageState: Boolean?
        get() = preferences.getBooleanOrNull(PREF_DUMMY_ERROR_PAGE_STATE)
        set(value) = if (value != null) preferences.putBoolean(PREF_DUMMY_ERROR_PAGE_STATE, value) else preferences.remove(PREF_DUMMY_ERROR_PAGE_STATE)

    // Generates and stores a new random ID on first access
    var xRequestID: String?
        get() {
            // Setting xRequestID to null removes the key, so the next read creates and saves a
            // fresh random ID. This getter therefore never returns null, even though the type
            // allows it.
            var requestID = preferences.getStringOrNull(PREF_X_REQUEST_ID)
            if (requestID == null) {
                requestID = Uuid.random().toString()
                preferences.putString(PREF_X_REQUEST_ID, requestID)
            }
            return requestID
        }
        set(value) = if (value != null) preferences.putString(PREF_X_REQUEST_ID, value) else preferences.remove(PREF_X_REQUEST_ID)

    var enableMockData: Boolean?
        get() = preferences.getBooleanOrNull(PREF_KEY_ENABLE_MOCK_DATA)
        set(value) = if (value != null) preferences.putBoolean(PREF_KEY_ENABLE_MOCK_DATA, value) else preferences.remove(PREF_KEY_ENABLE_MOCK_DATA)

    var disableAppInfoCache: Boolean?
        get() = preferences.getBooleanOrNull(PREF_KEY_DISABLE_APP_INFO_CACHE)
        set(value) = if (value != null) preferences.putBoolean(PREF_KEY_DISABLE_APP_INFO_CACHE, value) else preferences.remove(PREF_KEY_DISABLE_APP_INFO_CACHE)
}
