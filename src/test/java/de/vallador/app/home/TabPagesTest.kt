/*
 * Drives the Nearby, Categories and Search tabs of a logged-in app through the TabsScreenTest
 * helpers. Each test logs in, launches the tabs and clicks one, then checks the WebView's
 * requested address, the script injected after a page load, or Compose texts. The location test
 * walks through the permission request, the grant and a simulated fix. The token tests give
 * logIn's access token a two-second lifetime and sleep past it, so the next request needs a
 * refresh. Search types into the field and fires the keyboard action through the focused view's
 * input connection.
 */
package de.vallador.app.home

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.google.gson.JsonParser
import de.vallador.app.R
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.Categories
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.General.MenuItems
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.Search
import de.vallador.host.WebPages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The pages of the Nearby, Categories and Search tabs, and the token refresh behind the categories. */
class TabPagesTest : TabsScreenTest() {

    @Test
    fun nearbySendsTheDeviceLocationOnceAllowed() {
        host.logIn()
        launchTabs()
        tab(MenuItems.NEARBY_BUTTON).performClick()
        val map = webView("/nearby")
        WebPages.pageLoad(map)
        // After WebPages.pageLoad the app injects map_handler.js. Comparing against script() ties
        // the check to the asset the app itself loads.
        assertEquals(script("map_handler.js"), WebPages.lastScript(map))

        // The page asks for the location: not allowed yet, so the page is told and the person asked.
        bridge(map).requestGeolocation()
        awaitThat { WebPages.lastScript(map) == "app.__return_geolocation_is_allowed('no')" }
        // lastRequestedPermission is Robolectric's record of the activity's permission request.
        // Its requestCode has to be handed back in onRequestPermissionsResult below.
        val request = shadowOf(activity).lastRequestedPermission
        val location = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(location, request.requestedPermissions.toList())

        // The person allows it; the device has no fix yet, so the app waits for the first one.
        shadowOf(host.app).grantPermissions(*location.toTypedArray())
        // Robolectric delivers no permission result by itself, so it is passed in by hand: one
        // PERMISSION_GRANTED for each of the two requested permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        bridge(map).requestGeolocation()
        settle()
        // Permission alone is not enough: without a fix the page is still told 'no'.
        assertEquals("app.__return_geolocation_is_allowed('no')", WebPages.lastScript(map))
        // simulateLocation hands the fix to listeners registered on the shadow LocationManager,
        // which is what the app is waiting on.
        shadowOf(host.app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.4211; longitude = 10.9853; time = System.currentTimeMillis() }
        )
        awaitThat { WebPages.lastScript(map)?.startsWith("app.__return_geolocation(") == true }
        // The JSON argument is cut out between the first '(' and the last ')'. For
        // app.__return_geolocation({...}) this yields the object, whose coordinates are compared
        // within 1e-9.
        val sent = JsonParser.parseString(WebPages.lastScript(map)!!.substringAfter('(').substringBeforeLast(')')).asJsonObject
        assertEquals(47.4211, sent["latitude"].asDouble, 1e-9)
        assertEquals(10.9853, sent["longitude"].asDouble, 1e-9)

        // The method name is used as the bridge spells it. Once permission is granted, the answer
        // is 'always'.
        bridge(map).requestGeolocationPermisson()
        awaitThat { WebPages.lastScript(map) == "app.__return_geolocation_is_allowed('always')" }
    }

    @Test
    fun categoriesExpandCollapseAndOpenTheirPage() {
        host.logIn()
        launchTabs()
        tab(MenuItems.CATEGORIES_BUTTON).performClick()
        // Top-level categories load collapsed, so a subcategory name such as Bergsport is not on
        // screen yet.
        awaitThat { shows("Sport") && shows("Reisen") && shows("Technik") }
        assertFalse(shows("Bergsport"))

        // category(index) finds the row tagged with its position. Expanding index 0 shows an
        // all-offers entry and its subcategories.
        category(0).performClick()
        awaitThat { shows(string(R.string.lbl_all_category_offers_title)) && shows("Bergsport") && shows("Wintersport") }
        // Opening index 1 hides Bergsport, so only one category is expanded at a time. Clicking
        // index 1 again collapses it.
        category(1).performClick()
        awaitThat { shows("Hütten") && !shows("Bergsport") }
        category(1).performClick()
        awaitThat { !shows("Hütten") }

        category(0).performClick()
        awaitThat { shows("Bergsport") }
        // Tapping a subcategory loads its page at an id-slug address. The category list stays on
        // screen, as the Sport check shows.
        compose.onNodeWithText("Bergsport").performClick()
        val page = webView("/category/")
        assertEquals("$web/category/11-bergsport", WebPages.loadedUrl(page))
        assertTrue(shows("Sport"))
        WebPages.pageLoad(page)
        assertEquals(script("settings_handler.js"), WebPages.lastScript(page))
        // fetch returns the status and the body from host.backend. The body is checked for the
        // offer count of that category.
        assertTrue(WebPages.fetch(WebPages.loadedUrl(page)!!).second.contains("14 offers"))
    }

    @Test
    fun failedCategoriesShowTheMessageAndPullToRefreshLoadsThem() {
        // A route listed in failing makes host.backend fail that request, so the first load ends
        // in the generic error. The list is cleared before the swipe so that pull-to-refresh
        // succeeds.
        host.backend.failing += "GET /api/platform/categories"
        host.logIn()
        launchTabs()
        tab(MenuItems.CATEGORIES_BUTTON).performClick()
        awaitThat { shows(string(R.string.msg_generic_error_refreshing)) }

        host.backend.failing.clear()
        compose.onNodeWithTag(Categories.MainScreen.LIST.fullIdentifier).performTouchInput { swipeDown() }
        awaitThat { shows("Sport") && !shows(string(R.string.msg_generic_error_refreshing)) }
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCategoriesShown() {
        // The short lifetime only applies to the token issued by logIn. It is raised again so the
        // refreshed token stays valid. Sleeping 2,100 ms passes the 2,000 ms expiry, so exactly
        // one refresh call is expected.
        host.backend.accessTokenLifetimeMillis = 2_000
        host.logIn()
        host.backend.accessTokenLifetimeMillis = 3_600_000
        launchTabs()
        Thread.sleep(2_100)

        tab(MenuItems.CATEGORIES_BUTTON).performClick()
        awaitThat { shows("Sport") }
        assertEquals(1, calls("POST /api/token/refresh"))
    }

    @Test
    fun refusedRefreshLogsOutToLogin() {
        host.backend.accessTokenLifetimeMillis = 2_000
        host.logIn()
        // Refresh tokens are revoked after logIn, so the refresh after expiry is refused. The app
        // must then drop the session: the login screen shows and no tabs remain.
        host.backend.revokeRefreshTokens()
        launchTabs()
        Thread.sleep(2_100)

        tab(MenuItems.CATEGORIES_BUTTON).performClick()
        awaitThat { loginScreenShows() }
        assertFalse(hasTab(MenuItems.HOME_BUTTON))
    }

    @Test
    fun searchOpensResultsAndKeepsRecentSearches() {
        host.logIn()
        launchTabs()
        tab(MenuItems.SEARCH_BUTTON).performClick()
        awaitThat { shows(string(R.string.msg_empty_search_history)) }

        search("Berg")
        val results = webView("/search")
        assertEquals("$web/search?s=Berg&&lang=en", WebPages.loadedUrl(results))
        assertTrue(WebPages.fetch(WebPages.loadedUrl(results)!!).second.contains("Bergsport (14)"))
        // Clearing the field brings back the history, which now lists the query under Recent.
        field().performTextClearance()
        awaitThat { shows(string(R.string.lbl_recent)) && shows("Berg") }
        search("Hotels")
        field().performTextClearance()
        awaitThat { shows("Hotels") }
        // Both recent searches are listed, with the newer one, Hotels, added after Berg.
        listOf("Hotels", "Berg").forEach { compose.onNodeWithText(it).assertIsDisplayed() }

        // The clickable child of the Berg row removes that entry. Afterwards only Hotels remains,
        // and tapping it reruns the search in a WebView.
        compose.onNode(hasClickAction() and hasParent(hasText("Berg"))).performClick()
        awaitThat { shows("Hotels") && !shows("Berg") }
        compose.onNodeWithText("Hotels").performClick()
        webView("s=Hotels")
    }

    private fun category(index: Int) = compose.onNodeWithTag("${Categories.MainScreen.CATEGORY.fullIdentifier}_$index")

    private fun field() = compose.onNodeWithTag(Search.MainScreen.SEARCH_BAR.fullIdentifier)

    /** Types [query] and presses the keyboard's action key (Android's keyboard shows Done on this field). */
    private fun search(query: String) {
        field().performTextInput(query)
        val info = EditorInfo()
        var keyboard: InputConnection? = null
        // onCreateInputConnection fills info with the field's imeOptions. It is polled because
        // focus may only land after recomposition.
        awaitThat { keyboard = activity.window.decorView.findFocus()?.onCreateInputConnection(info); keyboard != null }
        // IME_MASK_ACTION keeps only the action bits of imeOptions, which must equal
        // IME_ACTION_DONE.
        assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions and EditorInfo.IME_MASK_ACTION)
        // performEditorAction delivers the action key press as a keyboard would, which starts the
        // search.
        keyboard!!.performEditorAction(EditorInfo.IME_ACTION_DONE)
    }
}
