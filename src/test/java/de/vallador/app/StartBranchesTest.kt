/*
 * Each test drives a full app start through AppHost, whose backend records calls and issues
 * cookies. It then checks the screen and what the start left in preferences, the backend and the
 * WebView cookie store. startShows launches the app, waits until every given text is on screen and
 * asserts it, and tearDown closes the host after each test.
 */
package de.vallador.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.webkit.CookieManager
import de.vallador.host.AppHost
import de.vallador.shared.data.preferences.onboarding.OnboardingPreference
import de.vallador.shared.data.preferences.user.UserPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The branches of the routing at start that StartRoutingTest's three basic routes leave out, and the legacy migration. */
@RunWith(RobolectricTestRunner::class)
class StartBranchesTest {

    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    private fun startShows(vararg texts: String): List<String> {
        val screen = host.awaitScreen(host.launch().get()) { it.containsAll(texts.toList()) }
        assertTrue("expected ${texts.toList()} on $screen", screen.containsAll(texts.toList()))
        return screen
    }

    @Test
    fun expiredCookieRightAfterACheckIsRenewedIntoTheWebViewBeforeTheTabs() {
        // A lifetime of minus 60 000 ms makes the login cookie expired by a minute. The next line
        // restores 24 h so that the renewed cookie is valid.
        host.backend.cookieLifetimeMillis = -60_000
        host.logIn("alpen")
        host.backend.cookieLifetimeMillis = 24 * 3600_000L
        val user = host.get<UserPreference>()
        // Kept to show later that the start replaced it.
        val expired = user.cookie!!
        // A cookie check a moment ago holds the next one back: the start reads no valid cookie, so the
        // expiration check renews it and the app hands it to the WebView first (UpdateCookieRequired).
        user.lastCookieCheck = System.currentTimeMillis()

        startShows(host.app.getString(R.string.navigation_item_home))

        // Only the name=value part before ';' is compared, so a change in attributes alone would
        // not count as a renewal.
        val fresh = user.cookie!!.substringBefore(';')
        assertTrue(fresh != expired.substringBefore(';'))
        // The count of 2 fixes how many cookie requests login and start make together; an extra
        // refresh would raise it.
        assertEquals(2, host.backend.calls.count { it == "POST /api/web-cookie" })
        val inWebView = CookieManager.getInstance().getCookie(host.backend.platform("alpen").webUrl).orEmpty()
        // The WebView must hold both the fresh session cookie and the app version cookie for the
        // platform's web URL.
        assertTrue(inWebView, inWebView.split("; ").containsAll(listOf(fresh, "app_xappversion=3.0")))
    }

    @Test
    fun loggedInWithOnboardingNotShownIsLoggedOutIntoOnboarding() {
        host.logIn("alpen")
        val user = host.get<UserPreference>()
        val refreshToken = user.refreshToken!!
        // Onboarding is marked as not shown while a session exists.
        host.get<OnboardingPreference>().onBoardingShown = false

        startShows(host.app.getString(R.string.onboarding_page_benefits_title))

        // The logout runs asynchronously, so the test polls until the token is gone.
        assertTrue(host.until { user.loginToken == null })
        assertNull(user.platformData)
        // The refresh token must also be revoked on the backend, not only dropped locally.
        assertFalse(host.backend.isRefreshTokenActive(refreshToken))
    }

    @Test
    fun legacyTrayPlatformRoutesTheStartToItsLoginPage() {
        // Writes a legacy tray.db with key/value rows for the platform's subdomain and domain. The
        // parent directory is created first, because the database folder may not exist yet.
        SQLiteDatabase.openOrCreateDatabase(host.app.getDatabasePath("tray.db").apply { parentFile?.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE TrayPreferences (KEY TEXT, VALUE TEXT)")
            listOf("platform:subdomain" to "kueste", "platform:domain" to host.backend.platformDomain).forEach { (key, value) ->
                db.insert("TrayPreferences", null, ContentValues().apply { put("KEY", key); put("VALUE", value) })
            }
        }
        // Restarts so that the start reads and migrates the legacy rows.
        host.restart()

        startShows("Welcome aboard the Coast Club", host.app.getString(R.string.lbl_back_to_selection))

        // The migrated platform must be the one the rows name, and onboarding must count as shown
        // for it.
        assertEquals(host.backend.platform("kueste").platformUrl, host.get<UserPreference>().platformData?.url)
        assertTrue(host.get<OnboardingPreference>().onBoardingShown)
    }
}
