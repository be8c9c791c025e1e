/*
 * Types into the platform search, checks the results that the host's backend returns and the login
 * page reached by choosing one, then checks the hint for a short query and the state shown when
 * nothing matches. Matching runs through the helpers of LoginScreenTest; backend.calls logs
 * requests as entries such as GET /api/platform/find.
 */
package de.vallador.app.login

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import de.vallador.app.R
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.General
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.Login
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.PlatformSelection.MainScreen
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.PlatformSelection.SearchScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Platform search and selection, and the QR button as the scan-icon setting says. */
@RunWith(RobolectricTestRunner::class)
class PlatformSelectionFlowTest : LoginScreenTest() {

    @Test
    fun typingSearchesTheBackendAndChoosingShowsThatPlatformsLoginPage() {
        val alpen = host.backend.platform("alpen")
        startAtPlatformSelection()

        // The query alp must bring both alpen and alpenblick.
        search("alp")
        await(hasText(alpen.name))
        await(hasText(host.backend.platform("alpenblick").name))
        assertTrue(host.backend.calls.contains("GET /api/platform/find"))
        node(hasText(alpen.name)).performClick()

        awaitLoginPageOf(alpen)
        alpen.brands.forEach { node(hasContentDescription(it.label)).assertExists() }
        node(hasText(alpen.texts("en").subline1)).assertExists()
        val welcome = node(tag(Login.MainScreen.WELCOME_TEXT.fullIdentifier) and hasText(text(R.string.welcome_title_platform, alpen.name)))
        val layout = mutableListOf<TextLayoutResult>()
        // The text-layout action fills the list with the node's layout; single() requires exactly
        // one, and its style gives the colour the text is drawn in.
        welcome.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        // Stored colours have no alpha, so the OR adds an opaque one: 0x336699 becomes 0xFF336699.
        assertEquals("design colour nrCbg3_1", Color(0xFF000000 or alpen.colors[0].toLong()), layout.single().layoutInput.style.color)
    }

    @Test
    fun shortQueryKeepsTheHintAndAQueryWithoutMatchShowsTheNoDataState() {
        startAtPlatformSelection()

        search("zz")
        // All three checks must hold in the same poll (a find request was logged, loading has
        // ended, the hint is still shown), so the hint is not judged while results are still
        // loading.
        compose.waitUntil(10_000) {
            host.idle()
            "GET /api/platform/find" in host.backend.calls && !shows(tag(General.Items.LOADING.fullIdentifier)) &&
                shows(tag(SearchScreen.INITIAL_TEXT.fullIdentifier))
        }
        assertFalse(shows(tag(SearchScreen.NO_RESULTS_TITLE.fullIdentifier)))

        // One more letter makes the query zzq, which matches nothing; the expected message drops
        // the ** markers to match the shown text.
        node(tag(MainScreen.SEARCH_FIELD.fullIdentifier) and hasSetTextAction()).performTextInput("q")
        await(tag(SearchScreen.NO_RESULTS_TITLE.fullIdentifier))
        node(hasText(text(R.string.msg_platform_search_no_data_title, "zzq").replace("**", ""))).assertExists()
        // In this state the field also carries the Error semantics property.
        node(tag(MainScreen.SEARCH_FIELD.fullIdentifier) and hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
            .assertExists()
        assertFalse(shows(tag(SearchScreen.INITIAL_TEXT.fullIdentifier)))
        assertFalse(shows(tag(SearchScreen.SEARCH_RESULTS.fullIdentifier)))
    }
}
