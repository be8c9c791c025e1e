/*
 * Shared base for the login-flow tests. It owns an AppHost, launches MainActivity through it into
 * screen, and finds nodes through an empty Compose rule, which attaches to whatever activity the
 * host starts. Every lookup uses the unmerged tree, so tags and texts inside merged buttons are
 * found. Subclasses call startAtPlatformSelection first, because activity and the teardown of
 * screen depend on it.
 */
package de.vallador.app.login

import android.app.Activity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.PlatformSelection.MainScreen
import de.vallador.app.ui.MainActivity
import de.vallador.host.AppHost
import de.vallador.host.StandInPlatform
import org.junit.After
import org.junit.Rule
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The login screen of the real app (MainActivity after the onboarding, nobody logged in) against
 * the stand-ins, worked through the Compose semantics as a person would.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class LoginScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    protected val host = AppHost()
    protected lateinit var screen: ActivityController<MainActivity>
    protected val activity: Activity get() = screen.get()

    @After
    fun closeHost() {
        // screen is set only by startAtPlatformSelection, so tests that never launched skip the
        // lifecycle calls; the activity is taken down before the host is closed.
        if (::screen.isInitialized) screen.pause().stop().destroy()
        host.close()
    }

    protected fun text(id: Int, vararg args: Any): String = host.app.getString(id, *args)

    protected fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction = compose.onNode(matcher, useUnmergedTree = true)

    protected fun shows(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each poll idles the host before checking, so pending work moves on while Compose waits; once
     * timeoutMillis has passed, waitUntil throws.
     */
    protected fun await(matcher: SemanticsMatcher, timeoutMillis: Long = 15_000) =
        compose.waitUntil(timeoutMillis) { host.idle(); shows(matcher) }

    protected fun tag(tag: String) = hasTestTag(tag)

    /** The platform selection, as the app starts after the onboarding. */
    protected fun startAtPlatformSelection() {
        host.finishOnboarding()
        screen = host.launch()
        await(tag(MainScreen.WELCOME_TEXT.fullIdentifier))
    }

    /** Taps the search field and types [query] into the search sheet that opens. */
    protected fun search(query: String) {
        node(tag(MainScreen.SEARCH_FIELD.fullIdentifier)).performClick()
        // The tap opens a search sheet whose field carries the same tag; only the editable field
        // has a set-text action, so typing waits for it.
        await(tag(MainScreen.SEARCH_FIELD.fullIdentifier) and hasSetTextAction())
        node(tag(MainScreen.SEARCH_FIELD.fullIdentifier) and hasSetTextAction()).performTextInput(query)
    }

    /** Waits for the login page of [platform]: its texts and teaser brands. */
    protected fun awaitLoginPageOf(platform: StandInPlatform) {
        // The headline is the platform's English text; first() requires the platform to have at
        // least one brand.
        await(hasText(platform.texts("en").headline))
        await(hasContentDescription(platform.brands.first().label))
    }
}
