package de.vallador.app

import de.vallador.host.AppHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start through the real Application and MainActivity, against the stand-ins: which screen comes first. */
@RunWith(RobolectricTestRunner::class)
class StartRoutingTest {

    private val host = AppHost()

    @After
    fun tearDown() = host.close()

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
        startShows(R.string.navigation_item_home, R.string.navigation_item_categories)
    }
}
