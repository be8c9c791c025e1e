/*
 * Opens the developer options from the settings sheet and compares what they show with values read
 * independently from the stored preferences and the SDK. It then checks that the dummy error page,
 * landscape, app-info cache and mock API toggles change behaviour after a relaunch. Each toggle is
 * read back from SettingsPreference or the developer DataStore before relaunching, so the change
 * is stored before the screen restarts.
 */
package de.vallador.app.settings

import android.content.pm.ActivityInfo
import com.melrerel.Melrerel
import de.vallador.app.R
import de.vallador.app.ui.settings.developer.ENABLE_LANDSCAPE_MODE
import de.vallador.app.ui.settings.developer.developerDataStore
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.General.MenuItems
import de.vallador.shared.data.preferences.settings.SettingsPreference
import de.vallador.shared.data.preferences.user.UserPreference
import io.ktor.http.parseServerSetCookieHeader
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64

/** Developer options, reached from the settings sheet: what they show and what their toggles change. */
class DeveloperOptionsTest : SettingsUiTest() {

    private fun openDeveloperOptions() {
        openSettings()
        click("showDeveloperOptions")
        awaitShown(string(R.string.android_settings_developer_options), "Enable Dummy Error Page")
    }

    /**
     * Formats epoch seconds in the system zone, in the pattern the screen must show.
     */
    private fun date(seconds: Long) = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss")
        .format(Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()))

    private fun claim(jwt: String, name: String): Long =
        Regex("\"$name\":(\\d+)").find(String(Base64.getUrlDecoder().decode(jwt.split('.')[1])))!!.groupValues[1].toLong()

    /** The developer DataStore is one per process: the landscape setting is not left on for the next test. */
    @After
    fun resetLandscape() {
        host.await { host.app.developerDataStore.edit { it.remove(ENABLE_LANDSCAPE_MODE) } }
    }

    @Test
    fun showsTokensCookieAndEngagementData() {
        start()
        openDeveloperOptions()
        val user = host.get<UserPreference>()
        val token = user.loginToken!!
        val cookie = user.cookie!!
        // The cookie's expiry comes as a timestamp in milliseconds and is divided down to the
        // seconds that date() expects.
        val cookieExpiry = parseServerSetCookieHeader(cookie).expires!!.timestamp / 1000
        val device = Melrerel.instance().dmcDeviceInfo!!
        val platform = host.backend.platform("alpen")
        awaitShown(
            token, "Created: ${date(claim(token, "iat"))}", "Expires at : ${date(claim(token, "exp"))}",
            user.refreshToken!!, cookie, "Expires at : ${date(cookieExpiry)}",
            device["alias"] as String, device["dmcUserId"] as String, platform.name, "${platform.id}",
        )
    }

    @Test
    fun dummyErrorPageAndLandscapeTakeEffect() {
        start()
        // Start state: no error page, and the activity locked to portrait.
        assertFalse(screen().contains(string(R.string.server_error_msg_title)))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        openDeveloperOptions()

        clickText("Enable Dummy Error Page")
        assertTrue(until { host.get<SettingsPreference>().dummyErrorPageState == true })
        clickText("Enable Landscape Mode")
        // A missing key reads as null, so this waits until the toggle has written true.
        assertTrue(until { host.await { host.app.developerDataStore.data.first()[ENABLE_LANDSCAPE_MODE] } == true })

        click(MenuItems.BACK_BUTTON.fullIdentifier)
        awaitShown(string(R.string.server_error_msg_title))
        relaunch()
        // After the relaunch the activity no longer locks portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun appInfoCacheBypassAndMockApiTakeEffect() {
        start()
        val appInfo = "GET /api/app/info"
        val asked = host.backend.calls.count { it == appInfo }
        relaunch()
        awaitShown(string(R.string.navigation_item_location))
        // The first launch fetched app info; a relaunch soon after must be served from the cache,
        // leaving the count unchanged.
        assertEquals("app info asked again within a day", asked, host.backend.calls.count { it == appInfo })

        openDeveloperOptions()
        clickText("Bypass App Info Cache")
        assertTrue(until { host.get<SettingsPreference>().disableAppInfoCache == true })
        relaunch()
        // With the cache bypassed, the relaunch must fetch exactly once more.
        assertTrue("cache not bypassed", until { host.backend.calls.count { it == appInfo } == asked + 1 })

        openDeveloperOptions()
        clickText("Enable Mock API")
        assertTrue(until { host.get<SettingsPreference>().enableMockData == true })
        relaunch()
        // The built-in mock answers with the light variant, which has no Nearby tab.
        awaitShown(string(R.string.navigation_item_home))
        assertTrue(until { !screen().contains(string(R.string.navigation_item_location)) })
        // The mock API answers inside the app, so the backend's count stays at one more than
        // before.
        assertEquals(asked + 1, host.backend.calls.count { it == appInfo })
    }
}
