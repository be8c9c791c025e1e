/*
 * Checks which screen MainActivity shows first, depending on the state AppHost prepares before
 * launch: a fresh install, finished onboarding, or a logged-in user. Each test sets that state,
 * launches, and waits in startShows until every expected string is on screen. tearDown closes the
 * host after each test.
 */
package de.vallador.app

import android.webkit.CookieManager
import de.vallador.host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start through the real Application and MainActivity, against the stand-ins: which screen comes first. */
@RunWith(RobolectricTestRunner::class)
class StartRoutingTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own AppHost and
     * starts from an empty install.
     */
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /**
     * Resolves the resource ids to text in the app's locale and waits until the launched
     * activity's screen holds all of them. It then asserts again, so a failure message lists both
     * the expected texts and what was seen.
     */
    private fun startShows(vararg texts: Int) {
        val expected = texts.map(host.app::getString)
        val screen = host.awaitScreen(host.launch().get()) { it.containsAll(expected) }
        assertTrue("expected $expected on $screen", screen.containsAll(expected))
    }

    @Test
    fun freshInstallShowsOnboarding() = startShows(R.string.onboarding_page_benefits_title)

    @Test
    fun loggedOutAfterOnboardingShowsPlatformSelection() {
        host.finishOnboarding()
        startShows(R.string.welcome_title)
    }

    @Test
    fun loggedInWithValidCookieShowsTabs() {
        host.logIn()
        // The WebView's cookie store is emptied after logIn, so the cookies checked below must be
        // written during the start itself.
        CookieManager.getInstance().removeAllCookies(null)
        startShows(R.string.navigation_item_home, R.string.navigation_item_categories)
        // the WebView's store holds the session cookie and the app's own cookies, each under its name
        val inWebView = CookieManager.getInstance().getCookie(host.backend.platform("alpen").webUrl).orEmpty().split("; ")
        // substringBefore('=', "") turns an entry without '=' into an empty name. The list must
        // match in order, with the session cookie first.
        assertEquals(listOf("sid_alpen", "app_xappversion", "app_xrequestedwith"), inWebView.map { it.substringBefore('=', "") })
    }
}
