/*
 * Runs the onboarding wizard from a fresh install, with the compose rule launching the main
 * activity before each test. Taps go by label text or test tag, and every tap first waits for its
 * label through shows. When the app asks for a permission, requested reads what it asked for, and
 * answer grants or denies each permission in the system state and hands the result back to the
 * activity. answered remembers the request that was last handled, so a later requested call
 * returns null unless the app asked again. Push state is checked both on the push client and in
 * the device info it reports to the engagement server.
 */
package de.vallador.app.ui.onboarding

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import com.melrerel.Melrerel
import de.vallador.app.R
import de.vallador.app.ui.MainActivity
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.OnboardingScreen.MainScreen
import de.vallador.host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import org.robolectric.util.ReflectionHelpers

/** The onboarding wizard from a fresh start, on a person's taps; the system permission dialogs answered as a person would. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    private val host = AppHost()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Holds the last request answer handled; it is compared by identity, since the activity keeps
     * returning its last request after it has been answered.
     */
    private var answered: PermissionsRequest? = null

    @After
    fun tearDown() = host.close()

    private fun text(id: Int) = host.app.getString(id)

    /** Waits until [id]'s text is on screen; on a timeout the screen's tree goes to the output. */
    private fun shows(id: Int) = runCatching {
        // On a timeout the root's semantics tree, 50 levels deep, is printed before the failure is
        // thrown again, so the output shows what was on screen instead.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty() }
    }.onFailure { println(compose.onAllNodes(isRoot()).printToString(50)) }.getOrThrow()

    private fun tap(id: Int) {
        // Waiting first keeps the tap from failing while the page is still being composed.
        shows(id)
        compose.onNodeWithText(text(id)).performClick()
    }

    private fun tapTag(tag: MainScreen) = compose.onNodeWithTag(tag.fullIdentifier).performClick()

    /** The permissions of the system dialog the app opened since the last answer, or null for none. */
    private fun requested(): List<String>? {
        compose.waitForIdle()
        // A request that was already answered is still the activity's last one, so the identity
        // check turns it into null.
        return shadowOf(compose.activity).lastRequestedPermission?.takeIf { it !== answered }?.requestedPermissions?.toList()
    }

    /** Answers the open system dialog, each permission granted or denied, as the system hands the answer back. */
    private fun answer(vararg granted: Boolean) {
        val activity = shadowOf(compose.activity)
        val request = activity.lastRequestedPermission!!
        val permissions = request.requestedPermissions
        permissions.forEachIndexed { i, permission ->
            if (granted[i]) shadowOf(host.app).grantPermissions(permission) else shadowOf(host.app).denyPermissions(permission)
        }
        answered = request
        val results = IntArray(permissions.size) { if (granted[it]) PERMISSION_GRANTED else PERMISSION_DENIED }
        // The permission request went out as an activity started for a result; answering that same
        // intent with the names and results extras delivers the answer to the app's request
        // callback.
        activity.receiveResult(
            activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
        )
    }

    /**
     * Comparing with true makes a missing device info map or a missing key count as off.
     */
    private fun pushAtServer() = Melrerel.instance().dmcDeviceInfo?.get("pushEnabled") == true

    @Test
    fun introPagesPermissionsAndFinishLeadToPlatformSelectionAndTheNextStartSkipsOnboarding() {
        shows(R.string.onboarding_page_benefits_title)
        // The first page shows no back button.
        assertTrue(compose.onAllNodesWithTag(MainScreen.BACK_BUTTON.fullIdentifier).fetchSemanticsNodes().isEmpty())
        tap(R.string.general_cta_continue)
        shows(R.string.onboarding_page_coupons_title)
        tapTag(MainScreen.BACK_BUTTON)
        shows(R.string.onboarding_page_benefits_title)
        tap(R.string.general_cta_continue)
        tap(R.string.general_cta_continue)
        shows(R.string.onboarding_page_list_title)
        // After skipping, the next tap is the notification button, so skip moves on to the
        // notification page.
        tapTag(MainScreen.SKIP_BUTTON)

        tap(R.string.onboarding_page_button_enable_notifications)
        assertEquals(listOf(POST_NOTIFICATIONS), requested())
        answer(true)
        shows(R.string.onboarding_page_offers_title)
        // Push must be on both in the client and in the device info at the server, and both are
        // awaited since the server side updates later.
        assertTrue("push not on at the engagement server", host.until { Melrerel.instance().isPushEnabled && pushAtServer() })
        assertTrue(compose.onAllNodesWithTag(MainScreen.BACK_BUTTON.fullIdentifier).fetchSemanticsNodes().isEmpty())
        // The page moves the focus to its heading.
        val heading = hasTestTag(MainScreen.TITLE.fullIdentifier) and hasText(text(R.string.onboarding_page_offers_title)) and isFocused()
        compose.waitUntil(5_000) { compose.onAllNodes(heading).fetchSemanticsNodes().isNotEmpty() }

        tap(R.string.onboarding_page_button_use_location)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), requested())
        answer(true, true)
        shows(R.string.welcome_title)

        // The next start of the app goes straight to the platform selection.
        compose.activityRule.scenario.close()
        host.restart()
        host.launch()
        shows(R.string.welcome_title)
        assertTrue(compose.onAllNodesWithText(text(R.string.onboarding_page_benefits_title)).fetchSemanticsNodes().isEmpty())
    }

    /** A device below Android 13, where notifications need no runtime permission: the screen made again under that version. */
    @Test
    fun belowAndroid13TheNotificationButtonSwitchesPushOn() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is changed through reflection and the activity is recreated, so the screen is
        // built under the older version; the finally block puts the real value back for the other
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            compose.activityRule.scenario.recreate()
            shows(R.string.onboarding_page_benefits_title)
            tapTag(MainScreen.SKIP_BUTTON)
            tap(R.string.onboarding_page_button_enable_notifications)
            shows(R.string.onboarding_page_offers_title)
            // Null here means the app opened no system dialog, because below Android 13
            // notifications are switched on without asking.
            assertNull(requested())
            assertTrue("push not on at the engagement server", host.until { Melrerel.instance().isPushEnabled && pushAtServer() })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun screenReaderHearsTheNewPage() {
        val accessibility = shadowOf(host.app.getSystemService(AccessibilityManager::class.java))
        accessibility.setEnabled(true)
        tap(R.string.general_cta_continue)
        shows(R.string.onboarding_page_coupons_title)
        // One tap of continue leads to page 2 of 4, which is the text the announcement must carry.
        val page = host.app.getString(R.string.accessibility_onboarding_selected_page, "2", "4")
        assertTrue(host.until { accessibility.sentAccessibilityEvents.any { it.text.joinToString() == page } })
        // The last matching event is checked, so an earlier event with the same text but another
        // type cannot pass in its place.
        val event = accessibility.sentAccessibilityEvents.last { it.text.joinToString() == page }
        assertEquals(AccessibilityEvent.TYPE_ANNOUNCEMENT, event.eventType)
    }

    @Test
    fun deniedPermissionsShowTheirDialogsWhoseButtonsMoveOnAndFinish() {
        shows(R.string.onboarding_page_benefits_title)
        tapTag(MainScreen.SKIP_BUTTON)
        tap(R.string.onboarding_page_button_enable_notifications)
        // A denied notification request shows the app's own dialog and leaves push off.
        answer(false)
        shows(R.string.permission_dialog_notification_title)
        assertFalse(Melrerel.instance().isPushEnabled)
        tap(R.string.onboarding_page_permission_notification_info_button)
        shows(R.string.onboarding_page_offers_title)

        tap(R.string.onboarding_page_button_use_location)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), requested())
        answer(false, false)
        shows(R.string.permission_dialog_location_title)
        tap(R.string.onboarding_page_permission_location_info_button)
        shows(R.string.welcome_title)
    }

    @Test
    fun rationaleDialogsAskTheSystemAgainOrMoveOn() {
        val packageManager = shadowOf(host.app.packageManager)
        // With a rationale to show, the app first explains each permission on its own page instead
        // of opening the system dialog at once.
        listOf(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION).forEach { packageManager.setShouldShowRequestPermissionRationale(it, true) }
        shows(R.string.onboarding_page_benefits_title)
        tapTag(MainScreen.SKIP_BUTTON)

        tap(R.string.onboarding_page_button_enable_notifications)
        shows(R.string.onboarding_page_permission_notification_title)
        // The explanation page alone must not have opened a system dialog.
        assertNull(requested())
        tap(R.string.onboarding_page_permission_notification_allow_text)
        assertEquals(listOf(POST_NOTIFICATIONS), requested())
        answer(true)
        shows(R.string.onboarding_page_offers_title)

        tap(R.string.onboarding_page_button_use_location)
        shows(R.string.android_onboarding_page_permission_location_text)
        // The location explanation page uses the same deny label as the notification one; denying
        // there finishes onboarding without asking the system.
        tap(R.string.onboarding_page_permission_notification_deny_text)
        shows(R.string.welcome_title)
        assertNull(requested())
    }
}
