/*
 * Gives the settings UI tests a shared base. Each test logs in through the host and launches the
 * main activity with start, then taps through Compose and waits on the screen's text. Waiting goes
 * through until, which awaitShown, start and openSettings build on, and every click goes through
 * tap. The controller tabs is set by start and replaced by relaunch, and tearDown destroys
 * whichever one is current before closing the host. start therefore has to run before activity,
 * screen, relaunch or openSettings are used.
 */
package de.vallador.app.settings

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.vallador.app.R
import de.vallador.app.ui.MainActivity
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.General.MenuItems
import de.vallador.host.AppHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The app from the start against the stand-ins, logged in, driven through Compose as a person
 * would: the settings sheet opened by the toolbar's profile icon and what it leads to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class SettingsUiTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    val host = AppHost()
    lateinit var tabs: ActivityController<MainActivity>
    val activity: MainActivity get() = tabs.get()

    /** The activity ends as the app's process would, so no text input or frame is left pending for the next test. */
    @After
    fun tearDown() {
        // A test that fails before start never sets tabs, and reading an unset lateinit throws;
        // the check lets the host still idle and close.
        if (::tabs.isInitialized) tabs.pause().stop().destroy()
        host.idle()
        host.close()
    }

    fun string(id: Int, vararg args: Any): String = host.app.getString(id, *args)

    fun screen(): List<String> = host.screenText(activity)

    /** Lets the app run (Compose frames, main looper, background calls) until [condition] holds. */
    fun until(timeoutMillis: Long = 15_000, condition: () -> Boolean): Boolean {
        // The deadline is checked only after a failed condition, so a condition that already holds
        // returns true even with a zero timeout. Otherwise it polls about every 50 ms, some 300
        // rounds for the default 15 s.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            compose.waitForIdle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
    }

    fun awaitShown(vararg texts: String) =
        assertTrue("expected ${texts.toList()} on ${screen()}", until { screen().containsAll(texts.toList()) })

    /** Scrolls [node] into view where it sits in a scrolling list, then taps it. */
    private fun tap(node: SemanticsNodeInteraction) {
        // performScrollTo fails for a node that has no scrolling parent; the failure is dropped so
        // the same tap works for every node.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun click(tag: String) = tap(compose.onNodeWithTag(tag, useUnmergedTree = true))

    fun clickText(text: String) = tap(compose.onNodeWithText(text))

    /** Logged in at [shortName], the tabs shown. */
    fun start(shortName: String = "alpen") {
        host.logIn(shortName)
        tabs = host.launch()
        // The home tab's label is the sign that login and launch are done and the tabs are on
        // screen.
        awaitShown(string(R.string.navigation_item_home))
    }

    /** The app's screen closed and opened again, as after leaving the app. */
    fun relaunch() {
        tabs.pause().stop().destroy()
        tabs = host.launch()
    }

    fun openSettings() {
        click(MenuItems.PROFILE_BUTTON.fullIdentifier)
        // The account section label only appears once the settings sheet is open, so this waits
        // for the sheet rather than for the tap.
        awaitShown(string(R.string.settings_account_section_label))
    }
}
