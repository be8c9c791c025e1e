/*
 * Opens the settings sheet for the alpen platform and checks its web pages, the push switch with
 * its permission paths, the hidden alias, the language choice and the logout. Web pages are
 * checked through the URLs the WebViews were asked to load. The host's backend logs every request,
 * so the tests can see cookies, reloads and token invalidation. Each test begins with start(), and
 * most then call openSettings().
 */
package de.vallador.app.settings

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.core.os.LocaleListCompat
import androidx.test.espresso.Espresso
import com.melrerel.Melrerel
import de.vallador.app.R
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.PermissionDialog
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.Settings.MainScreen
import de.vallador.shared.data.preferences.user.UserPreference
import de.vallador.shared.domain.AddQueryToHistoryUsecase
import de.vallador.shared.domain.SearchHistoryUsecase
import de.vallador.host.WebPages
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The settings sheet: its pages, the push toggle, the SDK alias, the language and the logout. */
class SettingsSheetTest : SettingsUiTest() {

    /**
     * Origin of the alpen platform, built from its platformUrl with https, as the sheet's pages
     * use it.
     */
    private val base get() = host.backend.platform("alpen").let { "https://${it.platformUrl}" }

    @After
    fun resetLocale() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    /** The url the newest WebView of the screen was asked to load, once it is [url]. */
    private fun loaded(url: String): String? {
        until { WebPages.webViews().any { shadowOf(it).lastLoadedUrl == url } }
        // Returns the URL once any WebView has loaded it, else null, so the caller's assertEquals
        // fails on null when the wait times out.
        return WebPages.webViews().map { shadowOf(it).lastLoadedUrl }.firstOrNull { it == url }
    }

    @Test
    fun pagesOpenInTheSheetWithTheSessionCookie() {
        start()
        val pages = mapOf(
            MainScreen.MY_DATA_ITEM to "/account/id/1", MainScreen.LEGAL_NOTICE_ITEM to "/meta/imprint",
            MainScreen.TERMS_OF_USE_ITEM to "/meta/termsofuse", MainScreen.PRIVACY_ITEM to "/meta/privacy",
            MainScreen.ACCESSIBILITY_ITEM to "/meta/accessibility",
        )
        pages.forEach { (item, path) ->
            openSettings()
            click(item.fullIdentifier)
            // Each page gets ?lang=en appended; the back press must close the sheet, checked by
            // its account label disappearing, before the next item is opened.
            assertEquals("$base$path?lang=en", loaded("$base$path?lang=en"))
            Espresso.pressBack()
            assertTrue(until { !screen().contains(string(R.string.settings_account_section_label)) })
        }
        // By the end, the session cookie for the platform must be in the WebView cookie store.
        assertTrue(CookieManager.getInstance().getCookie(base).orEmpty().contains("sid_alpen="))
    }

    private fun pushAtServer() = Melrerel.instance().dmcDeviceInfo?.get("pushEnabled") == true

    @Test
    fun pushToggleAsksForThePermissionAndSwitchesPushAtTheServer() {
        start()
        openSettings()
        // The switch shows within its row, beside the label.
        val row = compose.onNodeWithTag(MainScreen.PUSH_NOTIFICATIONS_SWITCH.fullIdentifier, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val switch = compose.onNode(
            hasParent(hasTestTag(MainScreen.PUSH_NOTIFICATIONS_SWITCH.fullIdentifier)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch),
            useUnmergedTree = true,
        ).fetchSemanticsNode().boundsInRoot
        // The switch must have some width and must end no further right than its tagged row.
        assertTrue("switch at $switch outside its row $row", switch.width > 0 && switch.right <= row.right)
        click(MainScreen.PUSH_NOTIFICATIONS_SWITCH.fullIdentifier)
        val request = shadowOf(activity).lastRequestedPermission
        // The first tap asks for the notification permission alone.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The request is only recorded, so the grant is set and the result delivered to the
        // activity by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue("push not switched on", until { Melrerel.instance().isPushEnabled && pushAtServer() })

        click(MainScreen.PUSH_NOTIFICATIONS_SWITCH.fullIdentifier)
        assertTrue("push not switched off", until { !Melrerel.instance().isPushEnabled && !pushAtServer() })
    }

    @Test
    fun deniedPermissionLeadsToTheAppSettings() {
        start()
        openSettings()
        click(MainScreen.PUSH_NOTIFICATIONS_SWITCH.fullIdentifier)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.waitForIdle()

        // After a denial, the next tap shows the app's own dialog instead of asking again; its
        // positive button opens the application details for this package, and push stays off.
        click(MainScreen.PUSH_NOTIFICATIONS_SWITCH.fullIdentifier)
        awaitShown(string(R.string.onboarding_page_permission_notification_title))
        click(PermissionDialog.MainScreen.POSITIVE_BUTTON.fullIdentifier)
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${host.app.packageName}", intent.dataString)
        assertFalse(Melrerel.instance().isPushEnabled)
    }

    @Test
    fun fiveTapsOnTheVersionShowTheAliasFromTheServer() {
        start()
        openSettings()
        // Four taps must not reveal the alias; the fifth shows it, and it must equal the alias in
        // the SDK's device info.
        repeat(4) { click(MainScreen.VERSION_STRING.fullIdentifier) }
        compose.waitForIdle()
        assertFalse(screen().contains("Mapp Alias"))

        click(MainScreen.VERSION_STRING.fullIdentifier)
        val alias = Melrerel.instance().dmcDeviceInfo?.get("alias") as String
        awaitShown("Mapp Alias", alias)
    }

    @Test
    fun choosingALanguageSetsTheLocaleAndReloadsThePlatformPage() {
        start()
        openSettings()
        click(MainScreen.LANGUAGE_ITEM.fullIdentifier)
        // alpen offers German and English, out of the app's languages
        awaitShown(string(R.string.settings_select_language_label), "German", "English")
        // French, one of the app's languages that alpen does not offer, must be missing.
        assertFalse(screen().contains("French"))

        clickText("German")
        clickText(string(R.string.lbl_confirm))
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        val reload = "GET /?lang=de"
        // The platform page must be requested again with lang=de, and the value logged with that
        // request must hold the session cookie.
        assertTrue("no reload in German", until { host.backend.requests.any { it.first == reload } })
        assertTrue(host.backend.requests.first { it.first == reload }.second.orEmpty().contains("sid_alpen="))
    }

    @Test
    fun logoutInvalidatesTheSessionAndShowsTheLogin() {
        start()
        // A search history entry is added first, so the logout can be seen clearing it at the end.
        host.await { host.get<AddQueryToHistoryUsecase>()("Wandern") }
        val refreshToken = host.get<UserPreference>().refreshToken!!
        openSettings()
        click(MainScreen.LOGOUT_BUTTON.fullIdentifier)

        // The hidden page is asked to log out; the platform answers with its login page.
        assertEquals("$base/logout", loaded("$base/logout"))
        val logout = WebPages.webViews().first { shadowOf(it).lastLoadedUrl == "$base/logout" }
        // The test finishes the hidden page on the login URL by calling its client directly, as
        // the platform's redirect would.
        shadowOf(logout).webViewClient.onPageFinished(logout, "$base/login")

        // The platform stays selected: its login page
        awaitShown(string(R.string.login_type_info), string(R.string.lbl_login))
        // The backend must have invalidated the refresh token read before logout, and the stored
        // tokens and cookie must be gone.
        assertFalse(host.backend.isRefreshTokenActive(refreshToken))
        assertTrue(host.backend.calls.contains("POST /api/token/invalidate"))
        with(host.get<UserPreference>()) {
            assertNull(loginToken)
            assertNull(this.refreshToken)
            assertNull(cookie)
        }
        // The tabs write their last cookies into the WebView store again as they go; the session
        // behind them has ended, so a page sent with them is redirected to the login.
        val home = host.await {
            (URL("$base/home").openConnection() as HttpURLConnection).run {
                // Redirects are not followed, so the 302 and its Location header can be read.
                instanceFollowRedirects = false
                CookieManager.getInstance().getCookie(base)?.let { setRequestProperty("Cookie", it) }
                responseCode to getHeaderField("Location")
            }
        }
        assertEquals(302 to "/login", home)
        // The search history entry added at the start must read as null after logout.
        assertNull(host.await { host.get<SearchHistoryUsecase>()().first() })
    }
}
