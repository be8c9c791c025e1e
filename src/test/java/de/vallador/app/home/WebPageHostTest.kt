/*
 * Tests how the page host behind every tab handles what its WebView does: links that leave the
 * app, login and logout addresses, the error page's retry, and downloads. Most tests log in,
 * launch the tabs and use the Home WebView. The login/logout test builds a CBWebViewClient
 * directly with callbacks that record what it reports. Downloads are started through the shadow's
 * download listener and checked on the shadow DownloadManager.
 */
package de.vallador.app.home

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.vallador.app.R
import de.vallador.app.ui.utils.CBWebViewClient
import de.vallador.host.WebPages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

/** The web page host the tabs share (WebPageContent with CBWebViewClient and WebsiteInterface), on the Home tab. */
class WebPageHostTest : TabsScreenTest() {

    @Test
    fun linksThePageFollows() {
        host.logIn()
        launchTabs()
        val home = webView("/home")

        // follow returns true when the client takes over the load. A tel: link starts a chooser
        // titled with the dial prompt, which wraps an ACTION_DIAL intent for the same number.
        assertTrue(WebPages.follow(home, "tel:+49891234567"))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(string(R.string.android_website_dialprompt_headline), dial.getStringExtra(Intent.EXTRA_TITLE))
        val dialIntent = dial.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_DIAL to "tel:+49891234567", dialIntent.action to dialIntent.dataString)

        assertTrue(WebPages.follow(home, "mailto:hilfe@alpen.example"))
        // A mailto: link is wrapped the same way, with ACTION_SENDTO.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:hilfe@alpen.example", mail.action to mail.dataString)

        // A platform address stays in the WebView and starts nothing. The earlier intents were
        // already taken off the queue, so null is expected.
        assertFalse("platform pages stay in the WebView", WebPages.follow(home, "$web/category/10-sport"))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loginAndLogoutAddressesAreDetected() {
        val logins = mutableListOf<Pair<String, String>>()
        var logouts = 0
        // Only the login and logout callbacks record anything. postLoadJS is null and progress is
        // fixed at 100.
        val client = CBWebViewClient(
            onLogoutInvoked = { logouts++ }, onUrlUpdated = {}, postLoadJS = null, getProgress = { 100 },
            onLoginInvoked = { uid, hash -> logins += uid to hash },
        )
        val view = android.webkit.WebView(host.app).apply { webViewClient = client }

        // An acs address with uid and hash segments reports those two values:
        // "…/uid/sw-1001/hash/ab12/next" gives ("sw-1001", "ab12"). The logout address triggers
        // one logout, and a plain page triggers neither.
        WebPages.follow(view, "$web/saml/acs/uid/sw-1001/hash/ab12/next")
        WebPages.follow(view, "$web/logout/uid/sw-1001/hash/ab12")
        WebPages.follow(view, "$web/home")

        assertEquals(listOf("sw-1001" to "ab12"), logins)
        assertEquals(1, logouts)
    }

    @Test
    fun errorPageRetriesTheLoad() {
        host.logIn()
        launchTabs()
        developerOption("Enable Dummy Error Page")
        // The back press leaves settings for Home, which now shows the error page.
        activity.onBackPressedDispatcher.onBackPressed()
        awaitThat { shows(string(R.string.server_error_msg_title)) }
        // The page comes back from its saved state (restored, not loaded again).
        val home = WebPages.webViews(listOf(activity.window.decorView)).single()
        // The reload count is taken before the tap, so the retry button must add exactly one
        // reload.
        val reloads = shadowOf(home).reloadInvocations

        compose.onNodeWithText(string(R.string.server_error_msg_cta)).performClick()
        awaitThat { shadowOf(home).reloadInvocations == reloads + 1 }
    }

    @Test
    fun downloadGoesToTheDownloadManagerWithTheSessionCookie() {
        host.logIn()
        launchTabs()
        val file = "$web/files/coupon.pdf"

        // The arguments are url, userAgent, contentDisposition, mimetype and contentLength.
        shadowOf(webView("/home")).downloadListener
            .onDownloadStart(file, "Mozilla/5.0", "attachment; filename=\"coupon.pdf\"", "application/pdf", 2048)

        val downloads = shadowOf(host.app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(file, request.uri.toString())
        assertEquals("application/pdf", request.mimeType)
        // The request's Cookie header must include the session, so the download is made as the
        // logged-in user.
        val cookie = request.requestHeaders.single { it.first == "Cookie" }.second
        assertTrue(cookie.split("; ").contains(session()))
        // The file name comes from the content disposition and ends the destination path.
        assertTrue(request.destination.toString().endsWith("/coupon.pdf"))
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(string(R.string.android_website_download_started_headline), dialog.title)
    }

    @Test
    fun downloadOnAnOlderDeviceAsksForTheStoragePermissionFirst() {
        host.logIn()
        launchTabs()
        val home = webView("/home")
        val downloads = shadowOf(host.app.getSystemService(DownloadManager::class.java))
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to P, where the app asks for the storage permission before
        // downloading. The finally block restores the real value so later tests in the same
        // process see it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            shadowOf(home).downloadListener
                .onDownloadStart("$web/files/coupon.pdf", "Mozilla/5.0", "attachment; filename=\"coupon.pdf\"", "application/pdf", 2048)
            awaitThat { shows(string(R.string.android_website_download_permission_necessary)) }
            // Nothing is queued until the permission is granted.
            assertEquals(0, downloads.requestCount)

            // The allow button of the permission prompt uses the same text as onboarding's allow
            // button.
            compose.onNodeWithText(string(R.string.onboarding_page_permission_notification_allow_text)).performClick()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // The grant is delivered by hand; the download is queued afterwards.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            awaitThat { downloads.requestCount == 1 }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
