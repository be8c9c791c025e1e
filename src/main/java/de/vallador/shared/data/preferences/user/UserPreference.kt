/*
 * Holds the user's tokens, cookie, consent and platform details in an encrypted key-value store
 * named "user_encrypted". The login and refresh tokens are mirrored into state flows, which read
 * their first values from storage when the class is built. After that, only the two token setters
 * update those flows, so writing the keys any other way leaves collectors with stale values.
 * Platform data and design are stored as JSON strings.
 */
package de.vallador.shared.data.preferences.user

import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.preferences.createEncryptedSettings
import de.vallador.shared.ui.main.PlatformDesign
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class UserPreference {
    companion object {
        // Keys for the settings
        const val PREF_PLATFORM_DATA = "platformData"
        const val PREF_COOKIE = "userCookie"
        const val PREF_REFRESH_TOKEN = "refreshTokenKey"
        const val PREF_LOGIN_TOKEN = "userContext:loginToken"
        const val PREF_PLATFORM_IS_SAML = "platformIsSaml"
        const val PREF_PLATFORM_DESIGN = "platformDesign"
        const val PREF_LAST_COOKIE_CHECK = "lastCookieCheck"
        const val PREF_CONSENT = "consent"
    }

    private val preferences = createEncryptedSettings(name = "user_encrypted")

    // Internal MutableStateFlow to hold and update values
    private val _loginTokenFlow = MutableStateFlow(preferences.getStringOrNull(PREF_LOGIN_TOKEN))
    /**
     * Seeded once at construction. From then on it changes only through the refreshToken setter.
     */
    private val _refreshTokenFlow = MutableStateFlow(preferences.getStringOrNull(PREF_REFRESH_TOKEN))

    // Expose StateFlows (no need for vars since StateFlow is read-only)
    val loginTokenFlow: Flow<String?> = _loginTokenFlow.asStateFlow()
    /**
     * asStateFlow gives a read-only view. A StateFlow ignores an assignment equal to its current
     * value, so setting the same token twice makes collectors see it once.
     */
    val refreshTokenFlow: Flow<String?> = _refreshTokenFlow.asStateFlow()

    var loginToken: String?
        get() = preferences.getStringOrNull(PREF_LOGIN_TOKEN)
        set(value) {
            if (value != null) {
                preferences.putString(PREF_LOGIN_TOKEN, value)
            } else {
                preferences.remove(PREF_LOGIN_TOKEN)
            }
            // Set after the storage write, so a collector reacting to the new value already finds
            // it in loginToken. Null is emitted as well when the token is cleared.
            _loginTokenFlow.value = value
        }

    var refreshToken: String?
        get() = preferences.getStringOrNull(PREF_REFRESH_TOKEN)
        set(value) {
            if (value != null) {
                preferences.putString(PREF_REFRESH_TOKEN, value)
            } else {
                preferences.remove(PREF_REFRESH_TOKEN)
            }
            _refreshTokenFlow.value = value
        }

    var platformData: PlatformData?
        get() = preferences.getStringOrNull(PREF_PLATFORM_DATA)?.let {
            // Decoding throws if the stored text does not match the PlatformData format. That can
            // happen after the class changes shape, since the old JSON stays in storage.
            Json.decodeFromString(PlatformData.serializer(), it)
        }
        set(value) = if (value != null) {
            preferences.putString(PREF_PLATFORM_DATA, Json.encodeToString(PlatformData.serializer(), value))
        } else {
            preferences.remove(PREF_PLATFORM_DATA)
        }

    // Getters and setters for regular preference properties
    var platformDesign: PlatformDesign?
        get() = preferences.getStringOrNull(PREF_PLATFORM_DESIGN)?.let {
            Json.decodeFromString(PlatformDesign.serializer(), it)
        }
        set(value) = if (value != null) {
            preferences.putString(PREF_PLATFORM_DESIGN, Json.encodeToString(PlatformDesign.serializer(), value))
        } else {
            preferences.remove(PREF_PLATFORM_DESIGN)
        }

    var cookie: String?
        get() = preferences.getStringOrNull(PREF_COOKIE)
        set(value) = if (value != null) preferences.putString(PREF_COOKIE, value) else preferences.remove(PREF_COOKIE)

    var consent: Boolean?
        get() = preferences.getBooleanOrNull(PREF_CONSENT)
        set(value) = if (value != null) preferences.putBoolean(PREF_CONSENT, value) else preferences.remove(PREF_CONSENT)

    /**
     * Unlike the other properties this is not nullable. It reads 0 when never written, and there
     * is no setter path that removes the key.
     */
    var lastCookieCheck: Long
        get() = preferences.getLong(PREF_LAST_COOKIE_CHECK, 0)
        set(value) = preferences.putLong(PREF_LAST_COOKIE_CHECK, value)
}
