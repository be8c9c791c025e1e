/*
 * Base class for the tab tests. It owns an AppHost, an empty Compose rule that attaches to
 * whatever activity runs, and the MainActivity controller. Tests start the activity with
 * launchTabs or restartApp, wait with awaitThat or settle, and query the screen through shows,
 * hasTab, tab, webView and bridge. Every wait also calls host.idle, so the app's background work
 * advances between Compose checks. tearDown destroys the activity before idling and closing the
 * host.
 */
package de.vallador.app.home

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.vallador.app.R
import de.vallador.app.ui.MainActivity
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.General.MenuItems
import de.vallador.app.ui.utils.WebsiteInterface
import de.vallador.app.utils.JSLoader
import de.vallador.host.AppHost
import de.vallador.host.WebPages
import de.vallador.shared.data.preferences.user.UserPreference
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app as the start command runs it, against the stand-ins, driven through its screen: MainActivity
 * started (or sent a deep link), then the tabs used as a person does. Robolectric's WebView loads no
 * page: what the app asks it to load is read from it, and page events are reported through [WebPages].
 */
@RunWith(RobolectricTestRunner::class)
abstract class TabsScreenTest {
    /**
     * A new test instance per method gives each test its own host.
     */
    protected val host = AppHost()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by launchTabs or restartApp. tearDown and launchTabs check isInitialized because some
     * tests never launch.
     */
    protected lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller, so after a relaunch it refers to the new instance.
     */
    protected val activity: MainActivity get() = controller.get()

    /** The web host of the platform "alpen", where the first user of [AppHost.logIn] belongs. */
    protected val web: String get() = host.backend.platform("alpen").webUrl

    /** The activity ends as the app's process would, so no text input or frame is left pending for the next test. */
    @After
    fun tearDown() {
        // pause, stop and destroy follow the lifecycle order. This runs only if an activity was
        // launched.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        host.idle()
        host.close()
    }

    protected fun string(id: Int, vararg args: Any): String = host.app.getString(id, *args)

    /** Keeps the app running until [condition] holds; fails after [timeoutMillis]. */
    protected fun awaitThat(timeoutMillis: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { host.idle(); condition() }

    /** Keeps the app running for [millis]. */
    protected fun settle(millis: Long = 1_500) {
        // Waits by wall clock, not by a condition. Tests use it before checking that something did
        // not happen, or to let background work finish before taking a call count.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            compose.waitForIdle()
            host.idle()
        }
    }

    protected fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    protected fun hasTab(item: MenuItems) = compose.onAllNodesWithTag(item.fullIdentifier).fetchSemanticsNodes().isNotEmpty()

    protected fun tab(item: MenuItems): SemanticsNodeInteraction = compose.onNodeWithTag(item.fullIdentifier)

    /** Starts MainActivity, with [link] as a deep link when given, and waits for the tabs. */
    protected fun launchTabs(link: String? = null): MainActivity {
        // The previous activity is destroyed first, so only one MainActivity is on screen when
        // webView searches its decor view.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        controller = if (link == null) {
            // Without a link, the host's own launch is used. With one, Robolectric builds
            // MainActivity from an ACTION_VIEW intent, and setup() takes it to resumed.
            host.launch()
        } else {
            Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        }
        // Waiting for the Home tab requires a logged-in user. Callers log in first, otherwise this
        // times out after 15 s.
        awaitThat { hasTab(MenuItems.HOME_BUTTON) }
        return activity
    }

    /** The app started anew (a new process on a device), showing the tabs. */
    protected fun restartApp() {
        // Unlike launchTabs, this assumes an activity is already running. host.restart sits
        // between destroy and launch, and settle lets the new start's work finish.
        controller.pause().stop().destroy()
        host.restart()
        controller = host.launch()
        awaitThat { hasTab(MenuItems.HOME_BUTTON) }
        settle()
    }

    /** The WebView on screen that the app asked to load a page whose address holds [part]. */
    protected fun webView(part: String): WebView {
        var found: WebView? = null
        awaitThat {
            // All WebViews under the decor view are searched, and the last one in traversal order
            // whose requested address contains part is taken. For example, "/home" matches
            // "$web/home?lang=en".
            found = WebPages.webViews(listOf(activity.window.decorView)).lastOrNull { WebPages.loadedUrl(it)?.contains(part) == true }
            found != null
        }
        return found!!
    }

    /** What the page calls into the app through (window.android_cbg3app_interface). */
    protected fun bridge(view: WebView) = shadowOf(view).getJavascriptInterface("android_cbg3app_interface") as WebsiteInterface

    protected fun script(name: String): String = JSLoader.loadJS(host.app, name)

    /**
     * Counts exact entries such as "POST /api/web-cookie" over the whole test. Tests therefore
     * take a count before an action and compare after it.
     */
    protected fun calls(route: String) = host.backend.calls.count { it == route }

    /**
     * The email label is taken as the sign that the login screen is showing.
     */
    protected fun loginScreenShows() = shows(string(R.string.lbl_email))

    /** The session cookie the app holds ("name=value"). */
    protected fun session() = host.get<UserPreference>().cookie!!.substringBefore(';')

    /** Settings (the profile button) -> developer options -> the toggle [title]. */
    protected fun developerOption(title: String) {
        // useUnmergedTree finds the tag even when the node is merged into its parent's semantics.
        compose.onNodeWithTag(MenuItems.PROFILE_BUTTON.fullIdentifier, useUnmergedTree = true).performClick()
        awaitThat { shows(string(R.string.android_settings_developer_options)) }
        // performScrollTo brings the entry into view in the settings list before it is clicked.
        compose.onNodeWithText(string(R.string.android_settings_developer_options)).performScrollTo().performClick()
        awaitThat { shows(title) }
        compose.onNodeWithText(title).performScrollTo().performClick()
        settle()
    }
}
