/*
 * Tests the developer backend switch, reached from the platform selection through
 * LoginScreenTest's helpers. Each test edits the dialog and saves, then checks the ProcessPhoenix
 * restart intent and what was written to the devmode SharedPreferences. The first test also
 * restarts the app itself and checks that its requests go only to the second backend.
 */
package de.vallador.app.login

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.IntentCompat
import com.google.gson.Gson
import com.jakewharton.processphoenix.PhoenixActivity
import de.vallador.app.ui.MainActivity
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.PlatformSelection.MainScreen
import de.vallador.app.utils.Constants
import de.vallador.host.BackendStandIn
import de.vallador.shared.config.BackendEnvironment
import de.vallador.shared.config.UrlsConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The backend switch, opened by a long press on the logo of the platform selection: it saves the
 * devmode settings and restarts the app through ProcessPhoenix; the restarted app uses them.
 * On a narrow screen: wider ones leave the dialog window (an AlertDialog at the platform's default
 * width) with a layout pass that Robolectric never completes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h470dp")
class BackendSwitchTest : LoginScreenTest() {

    /**
     * Read anew on each access from host.app, so it shows what the app wrote.
     */
    private val devMode get() = host.app.getSharedPreferences(Constants.SP_DEV_MODE, Context.MODE_PRIVATE)

    private fun openDialog() {
        startAtPlatformSelection()
        node(tag(MainScreen.LOGO_IMAGE.fullIdentifier)).performTouchInput { longClick() }
        await(hasText("Backend Environment"))
    }

    /** Save: ProcessPhoenix's activity is started to bring MainActivity up in a new process. */
    private fun saveRestartsTheApp() {
        node(hasText("Save")).performClick()
        // The restart is started from the application context, so it is read from the app's
        // shadow. Its restart-intents extra must hold exactly one intent, for MainActivity.
        val rebirth = shadowOf(host.app).nextStartedActivity
        assertEquals(PhoenixActivity::class.java.name, rebirth.component?.className)
        val restart = IntentCompat.getParcelableArrayListExtra(rebirth, "phoenix_restart_intents", Intent::class.java)
        assertEquals(MainActivity::class.java.name, restart?.single()?.component?.className)
    }

    @Test
    fun savedBackendIsStoredAndUsedByTheRestartedApp() {
        // A second backend is started for this test. finally stops it even when an assertion
        // fails.
        val other = BackendStandIn().start()
        try {
            openDialog()
            // The text field holding host.backend's API address is replaced with the second
            // backend's address.
            node(hasSetTextAction() and hasText(host.backend.apiUrl)).performTextReplacement(other.apiUrl)
            saveRestartsTheApp()

            // A custom address is stored as environment STAGING, plus a UrlsConfig in JSON with
            // the API address and the platform domain.
            assertEquals(BackendEnvironment.STAGING.key, devMode.getString(Constants.KEY_ENVIRONMENT, null))
            assertEquals(
                UrlsConfig(other.apiUrl, other.platformDomain),
                Gson().fromJson(devMode.getString(Constants.KEY_CUSTOM_API_CONFIG, null), UrlsConfig::class.java),
            )

            // The restart that ProcessPhoenix would perform is done by hand: destroy the activity,
            // restart the host and launch again.
            screen.pause().stop().destroy()
            host.restart()
            screen = host.launch()
            search("kue")
            // The platform found must be the second backend's. Its find call is recorded there and
            // never on host.backend.
            await(hasText(other.platform("kueste").platformUrl))
            assertTrue("GET /api/platform/find" in other.calls)
            assertFalse("GET /api/platform/find" in host.backend.calls)
        } finally {
            other.stop()
        }
    }

    @Test
    fun presetStoresOnlyItsEnvironment() {
        openDialog()
        // Choosing a preset stores only its environment key; no custom config is written.
        node(hasText("Production")).performClick()
        saveRestartsTheApp()

        assertEquals(BackendEnvironment.PRODUCTION.key, devMode.getString(Constants.KEY_ENVIRONMENT, null))
        assertNull(devMode.getString(Constants.KEY_CUSTOM_API_CONFIG, null))
    }
}
