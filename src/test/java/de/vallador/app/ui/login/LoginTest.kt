package de.vallador.app.ui.login

import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.vallador.app.R
import de.vallador.app.ui.MainActivity
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.Login.MainScreen
import de.vallador.host.AppHost
import de.vallador.shared.data.preferences.user.UserPreference
import de.vallador.shared.domain.SearchPlatformUsecase
import de.vallador.shared.domain.SelectPlatformUsecase
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The login page of a platform, from the start against the stand-ins, on a person's taps and typing. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val host = AppHost()

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = host.close()

    private fun text(id: Int, vararg args: Any) = host.app.getString(id, *args)

    /** The login page of [shortName], as after the person picked it on platform selection. */
    private fun loginPage(shortName: String): MainActivity {
        val platform = host.backend.platform(shortName)
        host.finishOnboarding()
        host.await {
            val found = host.get<SearchPlatformUsecase>()(shortName).first { it.url == platform.platformUrl }
            host.get<SelectPlatformUsecase>()(found)
        }
        val activity = host.launch().get()
        shows(activity, text(R.string.welcome_title_platform, platform.name))
        return activity
    }

    /** Runs the app (main looper and the compose test clock) until [condition] holds, at most [timeoutMillis]. */
    private fun until(timeoutMillis: Long = 15_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            compose.mainClock.advanceTimeByFrame()
            host.idle()
        }
        return true
    }

    private fun shows(activity: MainActivity, vararg texts: String): List<String> {
        var screen = emptyList<String>()
        until { host.screenText(activity).also { screen = it }.containsAll(texts.toList()) }
        assertTrue("expected ${texts.toList()} on $screen", screen.containsAll(texts.toList()))
        return screen
    }

    private fun type(tag: MainScreen, value: String) =
        compose.onNodeWithTag(tag.fullIdentifier).performTextInput(value)

    private fun tap(tag: MainScreen) = compose.onNodeWithTag(tag.fullIdentifier).performScrollTo().performClick()

    @Test
    fun rightCredentialsShowTheTabsWithTokensAndSessionCookie() {
        val activity = loginPage("alpen")
        type(MainScreen.EMAIL_FIELD, "anna@alpen.example")
        type(MainScreen.PASSWORD_FIELD, "Gipfel-2024")
        tap(MainScreen.LOGIN_BUTTON)

        shows(activity, text(R.string.navigation_item_home), text(R.string.navigation_item_categories))
        val user = host.get<UserPreference>()
        assertNotNull(user.loginToken)
        assertNotNull(user.refreshToken)
        val cookie = CookieManager.getInstance().getCookie(host.backend.platform("alpen").webUrl)
        assertTrue("session cookie in the web view store: $cookie", cookie.orEmpty().contains("sid_alpen="))
    }
}
