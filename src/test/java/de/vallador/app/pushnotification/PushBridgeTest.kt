/*
 * Checks what the app reports to the Melrerel SDK singleton at login, logout, consent and resume,
 * read back through the SDK itself. attributesAtServer polls the custom attributes up to 100
 * times, idling the host until each callback answers, so that writes still in progress can settle.
 * pushAtServer reads the push flag from the SDK's device info. Each test logs in through the host
 * first and launches the tabs where a running screen is needed.
 */
package de.vallador.app.pushnotification

import android.Manifest
import com.melrerel.GetCustomAttributesCallback
import com.melrerel.Melrerel
import de.vallador.app.utils.Constants
import de.vallador.host.AppHost
import de.vallador.shared.domain.AcceptConsentUsecase
import de.vallador.shared.domain.LogoutUsecase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's push bridge, from the start against the stand-ins: Melrerel's attributes and push state at the engagement stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushBridgeTest {

    private val host = AppHost()
    /**
     * Only these three keys are asked for, so attributes under other keys never affect the
     * comparisons.
     */
    private val keys = listOf(Constants.MAPP_PLATFORM_ID_KEY, Constants.MAPP_PLATFORM_NAME_KEY, Constants.MAPP_PLATFORM_USER_LANGUAGE_KEY)

    @After
    fun tearDown() = host.close()

    /** The attributes the engagement stand-in holds, once they are [expected] (or after a while, as they are). */
    private fun attributesAtServer(expected: Map<String, String>): Map<String, String> {
        var result: Map<String, String> = emptyMap()
        repeat(100) {
            var answer: Map<String, String>? = null
            Melrerel.instance().getCustomAttributes(true, keys, object : GetCustomAttributesCallback {
                override fun onSuccess(customAttributes: MutableMap<String, String>) { answer = customAttributes }
                // An error becomes a one-entry map, so a failed read shows its message in the
                // assertion instead of passing as an empty map.
                override fun onError(errorMessage: String) { answer = mapOf("error" to errorMessage) }
            })
            while (answer == null) host.idle()
            result = answer!!
            // Returns early on a match; otherwise the last answer after 100 polls is returned, and
            // the caller's assertEquals then fails on it.
            if (result == expected) return result
        }
        return result
    }

    private fun showTabs() = host.launch().also { controller ->
        host.awaitScreen(controller.get()) { it.contains(host.app.getString(de.vallador.app.R.string.navigation_item_home)) }
    }

    @Test
    fun loginAndLogoutSetAndRemoveThePlatformAttributes() {
        host.logIn("alpen")
        showTabs()
        val platform = host.backend.platform("alpen")
        val language = mapOf(Constants.MAPP_PLATFORM_USER_LANGUAGE_KEY to "en")
        // When logged in: the platform id as a decimal string, the platform name, and the user
        // language en. After logout only the language must remain.
        val loggedIn = mapOf(Constants.MAPP_PLATFORM_ID_KEY to "${platform.id}", Constants.MAPP_PLATFORM_NAME_KEY to platform.name) + language
        assertEquals(loggedIn, attributesAtServer(loggedIn))

        host.await { host.get<LogoutUsecase>()() }
        assertEquals(language, attributesAtServer(language))
    }

    @Test
    fun consentSetsThePlatformAttributes() {
        host.logIn("kueste")
        // Logging in alone, with no screen launched, sets no platform attribute; the consent use
        // case then sets the id and name, and the exact equality means no language key is set
        // either.
        assertEquals(emptyMap<String, String>(), attributesAtServer(emptyMap()))

        // What the home page's consent answer leads to (HomeContract.Event.ApproveConsent*)
        host.await { host.get<AcceptConsentUsecase>()() }
        val platform = host.backend.platform("kueste")
        val consented = mapOf(Constants.MAPP_PLATFORM_ID_KEY to "${platform.id}", Constants.MAPP_PLATFORM_NAME_KEY to platform.name)
        assertEquals(consented, attributesAtServer(consented))
    }

    @Test
    fun pushFollowsTheNotificationPermissionOnResume() {
        Melrerel.instance().isPushEnabled = true
        host.logIn()
        val tabs = showTabs()
        // Push is switched on before login, but without the notification permission the app must
        // turn it off both in the SDK and at the server.
        assertTrue("push left on without the permission", host.until { !pushAtServer() && !Melrerel.instance().isPushEnabled })

        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Melrerel.instance().isPushEnabled = true
        assertTrue(host.until { pushAtServer() })
        // A pause and resume makes the app check the permission again; now that it is granted,
        // push must stay on.
        tabs.pause().resume()
        host.awaitSteadyScreen(tabs.get(), quietMillis = 500)
        assertTrue("push switched off with the permission", Melrerel.instance().isPushEnabled && pushAtServer())
    }

    /**
     * Null device info or a missing flag counts as off.
     */
    private fun pushAtServer() = Melrerel.instance().dmcDeviceInfo?.get("pushEnabled") == true
}
