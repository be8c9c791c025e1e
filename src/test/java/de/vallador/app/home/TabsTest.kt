/*
 * Tests the logged-in tab shell: the tabs and their pages, renewal of the web cookie on resume and
 * on tab clicks, logout from a page, the deep links, and how the backend's app info (variant and
 * start page) shapes the tabs. Tests configure host.backend before logIn, then drive the activity.
 * They compare the addresses WebViews were asked to load, the scripts injected after
 * WebPages.pageLoad, and counts of backend calls.
 */
package de.vallador.app.home

import android.webkit.CookieManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import de.vallador.app.R
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.General.MenuItems
import de.vallador.host.WebPages
import de.vallador.shared.data.preferences.user.UserPreference
import io.ktor.http.toHttpDate
import io.ktor.util.date.GMTDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tabs shell with Home, the app info's effect on it, and the deep links. */
class TabsTest : TabsScreenTest() {

    @Test
    fun tabsShowTheirPagesWithTheSessionCookie() {
        host.logIn()
        launchTabs()
        // All five tab labels must be on screen for the full variant.
        listOf(
            R.string.navigation_item_home, R.string.navigation_item_location, R.string.navigation_item_categories,
            R.string.navigation_item_favorites, R.string.navigation_item_search,
        ).forEach { assertTrue(shows(string(it))) }

        val home = webView("/home")
        val url = WebPages.loadedUrl(home)!!
        assertEquals("$web/home?lang=en", url)
        // The cookies the WebView store returns for the page address must include the session
        // name=value the app holds, so the page request carries the session.
        assertTrue(CookieManager.getInstance().getCookie(url).split("; ").contains(session()))
        val (status, page) = WebPages.fetch(url)
        assertEquals(200, status)
        assertTrue(page.contains("anna@alpen.example"))
        WebPages.pageLoad(home)
        assertEquals(script("home_handler.js"), WebPages.lastScript(home))

        tab(MenuItems.NEARBY_BUTTON).performClick()
        assertEquals("$web/nearby?lang=en", WebPages.loadedUrl(webView("/nearby")))
        tab(MenuItems.CATEGORIES_BUTTON).performClick()
        awaitThat { shows("Sport") && shows("Technik") }
        tab(MenuItems.BOOKMARKS_BUTTON).performClick()
        val bookmarks = webView("/bookmark")
        assertEquals("$web/bookmark?lang=en", WebPages.loadedUrl(bookmarks))
        WebPages.pageLoad(bookmarks)
        // With the default full variant, loading the bookmarks page injects no script.
        assertNull("no bookmarks script in the full variant", WebPages.lastScript(bookmarks))
        tab(MenuItems.SEARCH_BUTTON).performClick()
        awaitThat { shows(string(R.string.msg_empty_search_history)) }
        tab(MenuItems.HOME_BUTTON).performClick()
        // The Home title is formatted with the platform name.
        awaitThat { shows(string(R.string.navigation_item_home_title, "alpen")) }
    }

    @Test
    fun consentIsApprovedFromTheStartPage() {
        // A user of the platform kueste starts without consent, so Categories stays disabled until
        // the start page reports it.
        host.logIn("kueste")
        launchTabs()
        tab(MenuItems.CATEGORIES_BUTTON).assertIsNotEnabled()
        val home = webView("/home")
        WebPages.pageLoad(home)
        assertEquals(script("consent_handler.js"), WebPages.lastScript(home))

        // The person accepts the disclaimer form; the page reports it as consent_handler.js does.
        bridge(home).loginStatusChanged("", "")
        // Consent is checked in UserPreference, where the app stores it, before checking the tab.
        awaitThat { host.get<UserPreference>().consent == true }
        tab(MenuItems.CATEGORIES_BUTTON).assertIsEnabled()
    }

    @Test
    fun cookieIsCheckedOnResumeAndOnATabClick() {
        host.logIn()
        launchTabs()
        // settle lets the checks done at start finish, so the counts below only measure the
        // resume.
        settle()

        // The stored cookie is rewritten to expire in 30 minutes, which makes the app renew it on
        // the next check.
        expiresWithinTheHour()
        val resumed = calls("POST /api/web-cookie")
        // Pausing, waiting and resuming stands for leaving the app and coming back. The resume
        // must trigger a renewal call.
        controller.pause()
        settle()
        controller.resume()
        awaitThat { calls("POST /api/web-cookie") > resumed }
        settle()

        // The old value is kept so the tab click can be shown to bring a new session, which then
        // also reaches the WebView store.
        val session = session()
        expiresWithinTheHour()
        val clicked = calls("POST /api/web-cookie")
        tab(MenuItems.BOOKMARKS_BUTTON).performClick()
        awaitThat { calls("POST /api/web-cookie") > clicked && session() != session }
        awaitThat { CookieManager.getInstance().getCookie(web).orEmpty().split("; ").contains(session()) }
    }

    @Test
    fun shortLivedCookieIsRenewedOncePerResume() {
        // Every cookie host.backend issues lives 30 minutes, so it always expires within the hour.
        // The first 3 s may renew it, but the next 3 s must make no further call, so renewal does
        // not repeat.
        host.backend.cookieLifetimeMillis = 30 * 60 * 1000L
        host.logIn()
        launchTabs()
        settle(3_000)
        val renewed = calls("POST /api/web-cookie")
        settle(3_000)
        assertEquals(renewed, calls("POST /api/web-cookie"))
    }

    /** Time has passed: the stored session cookie now expires in half an hour. */
    private fun expiresWithinTheHour() {
        val user = host.get<UserPreference>()
        // now plus 30 minutes, formatted as an HTTP date. The Regex replaces only the Expires
        // value up to the next ';'. !! requires a stored cookie.
        val expires = GMTDate(System.currentTimeMillis() + 30 * 60 * 1000L).toHttpDate()
        user.cookie = user.cookie!!.replace(Regex("Expires=[^;]+"), "Expires=$expires")
    }

    @Test
    fun logoutFromThePageLeadsToLogin() {
        host.logIn()
        launchTabs()
        val refreshToken = host.get<UserPreference>().refreshToken!!

        // follow reports the page navigating to the logout address. The app must show login, drop
        // the tabs and revoke the refresh token at host.backend.
        WebPages.follow(webView("/home"), "$web/logout")

        awaitThat { loginScreenShows() }
        assertFalse(hasTab(MenuItems.HOME_BUTTON))
        assertFalse(host.backend.isRefreshTokenActive(refreshToken))
    }

    @Test
    fun deepLinksOpenTheirScreens() {
        host.logIn()

        // Each launchTabs destroys the previous activity and starts a new one with the link as an
        // ACTION_VIEW intent.
        launchTabs("cbenefclub://go/settings")
        awaitThat { shows(string(R.string.settings_account_section_label)) }

        // The navigate link first loads Home. After Home's page load, the same WebView is moved to
        // the given path.
        launchTabs("cbenefclub://navigate/?urlPath=/category/11-bergsport")
        val home = webView("/home")
        WebPages.pageLoad(home)
        awaitThat { WebPages.loadedUrl(home) == "$web/category/11-bergsport" }

        launchTabs("cbenefclub://search/?query=Berg")
        assertEquals("$web/search?s=Berg&&lang=en", WebPages.loadedUrl(webView("/search")))

        // The category of that id opens with its page; an id that only occurs in addresses (127.0.0.1) opens none.
        launchTabs("cbenefclub://open-category/?categoryId=1")
        // settle runs before the checks because they test for an absence; any category page would
        // have had time to load.
        settle(3_000)
        assertTrue(shows("Technik"))
        assertTrue(WebPages.webViews(listOf(activity.window.decorView)).none { WebPages.loadedUrl(it).orEmpty().contains("/category/") })
        launchTabs("cbenefclub://open-category/?categoryId=30")
        // Category id 30 opens its page at the id-slug address, next to the category list.
        assertEquals("$web/category/30-technik", WebPages.loadedUrl(webView("/category/")))
        assertTrue(shows("Technik"))

        launchTabs("cbenefclub://go/nearby")
        assertEquals("$web/nearby?lang=en", WebPages.loadedUrl(webView("/nearby")))

        launchTabs("cbenefclub://go/bookmarks")
        assertEquals("$web/bookmark?lang=en", WebPages.loadedUrl(webView("/bookmark")))
    }

    @Test
    fun appInfoDecidesTheVariantAndStartPage() {
        // The answer host.backend gives for app info is set before logIn, so the first start gets
        // the light variant and the appindex start page.
        host.backend.appVariant = "light"
        host.backend.startpageAction = "appindex"
        host.logIn()
        launchTabs()
        settle()
        // The light variant has no Nearby tab, and bookmarks get their own injected script.
        assertFalse(hasTab(MenuItems.NEARBY_BUTTON))
        val home = webView("/appindex")
        assertEquals("$web/appindex?lang=en", WebPages.loadedUrl(home))
        WebPages.pageLoad(home)
        awaitThat { shows(string(R.string.appindex_title)) }
        tab(MenuItems.BOOKMARKS_BUTTON).performClick()
        val bookmarks = webView("/bookmark")
        WebPages.pageLoad(bookmarks)
        assertEquals(script("bookmarks_handler.js"), WebPages.lastScript(bookmarks))

        // The answer is kept for a day: the next start still shows the light variant.
        host.backend.appVariant = "full"
        host.backend.startpageAction = "home"
        restartApp()
        assertFalse(hasTab(MenuItems.NEARBY_BUTTON))
        // Only one app-info request was made across both starts, so the restart used the kept
        // answer and still shows light.
        assertEquals(1, calls("GET /api/app/info"))

        // With the cache bypassed, the restart asks again and gets full, with Nearby and the home
        // start page.
        developerOption("Bypass App Info Cache")
        restartApp()
        assertTrue(hasTab(MenuItems.NEARBY_BUTTON))
        webView("/home")

        developerOption("Enable Mock API")
        // With the mock API on, the restart makes no app-info request to host.backend, yet the app
        // shows the light variant and appindex.
        val asked = calls("GET /api/app/info")
        restartApp()
        assertFalse(hasTab(MenuItems.NEARBY_BUTTON))
        webView("/appindex")
        assertEquals(asked, calls("GET /api/app/info"))
    }
}
