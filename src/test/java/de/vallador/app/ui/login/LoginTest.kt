/*
 * Drives the login page of one platform per test. loginPage finishes onboarding, picks the
 * platform through the search and select use cases, launches the main activity and waits for its
 * welcome title; the test then types, taps and checks the screen text, the stored user preferences
 * and the backend's call log. All waiting goes through until, which steps the compose clock one
 * frame at a time and lets the host idle, and shows and gone wrap it in assertions. For the web
 * parts, a WebView is found by the URL it last loaded, and the page's side is played by calling
 * its client, chrome client or JavaScript interface directly. The SAML tests also post to the
 * platform's identity provider over HTTP to get the redirect the WebView would follow.
 */
package de.vallador.app.ui.login

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.credentials.CreateCredentialRequest
import android.credentials.GetCredentialRequest
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.credentials.PasswordCredential
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import de.vallador.app.R
import de.vallador.app.ui.MainActivity
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.General.MenuItems
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers.Login.MainScreen
import de.vallador.app.ui.utils.WebsiteInterface
import de.vallador.host.AppHost
import de.vallador.host.ShadowCredentialManager
import de.vallador.host.WebPages
import de.vallador.shared.data.preferences.user.UserPreference
import de.vallador.shared.domain.SearchPlatformUsecase
import de.vallador.shared.domain.SelectPlatformUsecase
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The login page of a platform, from the start against the stand-ins, on a person's taps and typing.
 * Robolectric's WebView loads no pages: for the web parts the test checks the URL the app loads and
 * the cookies it sets, and calls the app's WebViewClient and JS interface as the stand-in's pages would.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val host = AppHost()

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = host.close()

    /**
     * The credential type string that the test matches against the app's get and create requests
     * to the credential manager.
     */
    private val PASSWORD = PasswordCredential.TYPE_PASSWORD_CREDENTIAL

    private fun text(id: Int, vararg args: Any) = host.app.getString(id, *args)

    /** The login page of [shortName], as after the person picked it on platform selection. */
    private fun loginPage(shortName: String, vararg shown: String): MainActivity {
        // Fails here for a short name the backend does not know, before onboarding or selection
        // has any effect.
        val platform = host.backend.platform(shortName)
        host.finishOnboarding()
        // Search can return several platforms for the short name; first picks the one whose URL
        // matches the backend's entry and throws if none does, so the selected platform is exactly
        // the one the test named.
        host.await {
            val found = host.get<SearchPlatformUsecase>()(shortName).first { it.url == platform.platformUrl }
            host.get<SelectPlatformUsecase>()(found)
        }
        val activity = host.launch().get()
        shows(activity, text(R.string.welcome_title_platform, platform.name), *shown)
        return activity
    }

    /** Runs the app (main looper and the compose test clock) until [condition] holds, at most [timeoutMillis]. */
    private fun until(timeoutMillis: Long = 15_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        // The condition is checked before any frame is run, so an already-true condition costs
        // nothing. Each round advances the compose clock by one frame and then idles the host, so
        // both animations and main-looper work move forward.
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            compose.mainClock.advanceTimeByFrame()
            host.idle()
        }
        return true
    }

    private fun shows(activity: MainActivity, vararg texts: String): List<String> {
        var screen = emptyList<String>()
        // The last screen seen is kept from inside the loop, so the failure message shows what was
        // on screen when waiting stopped.
        until { host.screenText(activity).also { screen = it }.containsAll(texts.toList()) }
        assertTrue("expected ${texts.toList()} on $screen", screen.containsAll(texts.toList()))
        return screen
    }

    private fun gone(activity: MainActivity, text: String) =
        assertTrue("$text still shown", until { text !in host.screenText(activity) })

    private fun field(tag: MainScreen) = compose.onNodeWithTag(tag.fullIdentifier)

    private fun tap(tag: MainScreen) = field(tag).performScrollTo().performClick()

    private fun tapText(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun webViewLoading(url: String): WebView {
        var found: WebView? = null
        // Matches on the last URL each WebView loaded, so a WebView that has since loaded another
        // page is not found.
        until { WebPages.webViews().firstOrNull { shadowOf(it).lastLoadedUrl == url }.also { found = it } != null }
        return found ?: error("no web view loads $url; loaded: ${WebPages.webViews().map { shadowOf(it).lastLoadedUrl }}")
    }

    private fun typeLogin(email: String, password: String) {
        field(MainScreen.EMAIL_FIELD).performTextInput(email)
        field(MainScreen.PASSWORD_FIELD).performTextInput(password)
        tap(MainScreen.LOGIN_BUTTON)
    }

    @Test
    fun rightCredentialsShowTheTabsWithTokensAndSessionCookie() {
        // The recorded requests are static and outlive a single test, so they are cleared before
        // this test's auto sign-in can add to them.
        ShadowCredentialManager.requests.clear()
        val activity = loginPage("alpen")
        // Auto sign-in asks the device's credential store for a saved password; this host has none,
        // so the fields stay empty.
        assertTrue(until {
            // Only a get request that includes a password option counts, which shows the auto
            // sign-in asked for a saved password and not just any credential.
            ShadowCredentialManager.requests.any { r -> r is GetCredentialRequest && r.credentialOptions.any { it.type == PASSWORD } }
        })
        // Exactly two screen texts start with a bracket and both are empty brackets; the test
        // reads this as the email and password fields holding no text.
        assertEquals(listOf("[]", "[]"), host.screenText(activity).filter { it.startsWith("[") })
        typeLogin("anna@alpen.example", "Gipfel-2024")

        shows(activity, text(R.string.navigation_item_home), text(R.string.navigation_item_categories))
        val user = host.get<UserPreference>()
        assertNotNull(user.loginToken)
        assertNotNull(user.refreshToken)
        // The web view store is read for the platform's web URL, the address the login must have
        // set its session cookie for.
        val cookie = CookieManager.getInstance().getCookie(host.backend.platform("alpen").webUrl)
        assertTrue("session cookie in the web view store: $cookie", cookie.orEmpty().contains("sid_alpen="))
        // Signing in offered the login to the credential store to save (here it has nowhere to).
        val save = ShadowCredentialManager.requests.filterIsInstance<CreateCredentialRequest>().single()
        assertEquals(PASSWORD, save.type)
        // The identifier is read from the request's credential bundle under the key the
        // credentials library uses for the user id, and must equal the typed email.
        assertEquals("anna@alpen.example", save.credentialData.getString("androidx.credentials.BUNDLE_KEY_ID"))
    }

    @Test
    fun wrongPasswordShowsTheBackendErrorAndTheSupportDialog() {
        val activity = loginPage("alpen")
        typeLogin("anna@alpen.example", "Gipfel-2023")

        // The backend's own error text and the support dialog's headline must both be on screen.
        shows(activity, "Email address or password is not correct.", text(R.string.dialog_login_issue_headline))
        assertNull(host.get<UserPreference>().loginToken)
        compose.onNodeWithText(text(R.string.dialog_login_issue_button_text)).performClick()
        // Dismissing the dialog removes only the dialog; the inline backend error stays.
        gone(activity, text(R.string.dialog_login_issue_headline))
        shows(activity, "Email address or password is not correct.")
    }

    @Test
    fun badlyFormedOrEmptyEmailShowsTheInvalidState() {
        val activity = loginPage("alpen")
        val invalid = text(R.string.login_generic_input_error)
        // The untouched page, and an email field entered and left empty, show no error.
        gone(activity, invalid)
        // Tapping the email field and then the password field enters the email field and leaves it
        // without typing anything.
        field(MainScreen.EMAIL_FIELD).performClick()
        field(MainScreen.PASSWORD_FIELD).performClick()
        gone(activity, invalid)
        // A badly formed address shows it once the field is left.
        field(MainScreen.EMAIL_FIELD).performTextInput("anna@alpen")
        field(MainScreen.PASSWORD_FIELD).performTextInput("Gipfel-2024")
        shows(activity, invalid)
        // Sign in stays disabled while the email is malformed, even though a password is filled
        // in.
        field(MainScreen.LOGIN_BUTTON).assertIsNotEnabled()

        // Replacing the text clears the error and enables Sign in; emptying the password alone is
        // then enough to disable it again.
        field(MainScreen.EMAIL_FIELD).performTextReplacement("anna@alpen.example")
        field(MainScreen.LOGIN_BUTTON).assertIsEnabled()
        field(MainScreen.PASSWORD_FIELD).performTextReplacement("")
        field(MainScreen.LOGIN_BUTTON).assertIsNotEnabled()
        // Typed and cleared again: no error, and Sign in stays disabled.
        field(MainScreen.PASSWORD_FIELD).performTextInput("Gipfel-2024")
        // An email cleared after typing is treated like one never typed: no error once it is left,
        // but Sign in stays off.
        field(MainScreen.EMAIL_FIELD).performTextReplacement("")
        field(MainScreen.PASSWORD_FIELD).performClick()
        gone(activity, invalid)
        field(MainScreen.LOGIN_BUTTON).assertIsNotEnabled()
    }

    @Test
    fun backToSelectionShowsThePlatformSelection() {
        val activity = loginPage("alpen")
        tap(MainScreen.BACK_TO_SELECTION_BUTTON)
        shows(activity, text(R.string.welcome_title))
        // The stored platform data is cleared while the selection screen appears, so its absence
        // is awaited rather than checked once.
        assertTrue(until { host.get<UserPreference>().platformData == null })
    }

    @Test
    fun consentIsAskedOnTheHomePageAndAcceptingOpensTheTabs() {
        val activity = loginPage("kueste")
        typeLogin("ben@kueste.example", "Meer-und-Wind1")
        shows(activity, text(R.string.navigation_item_home))
        val categories = compose.onNodeWithTag(MenuItems.CATEGORIES_BUTTON.fullIdentifier)
        // The categories tab stays disabled until consent is given.
        categories.assertIsNotEnabled()
        val user = host.get<UserPreference>()
        // Consent may be null as well as false before the web page reports it; both count as not
        // given.
        assertFalse(user.consent == true)

        // The home page (the stand-in shows its disclaimer form there) gets the app's consent script
        // once loaded; the form is sent, and consent_handler.js reports it through the bridge.
        val homeUrl = host.backend.platform("kueste").webUrl + "/home?lang=en"
        val home = webViewLoading(homeUrl)
        // Progress 100 comes before onPageFinished here, and the script is then expected as the
        // last evaluated JavaScript.
        shadowOf(home).webChromeClient.onProgressChanged(home, 100)
        shadowOf(home).webViewClient.onPageFinished(home, homeUrl)
        // Matches only the opening of the script's header comment, which identifies the injected
        // script without depending on the rest of its text.
        assertTrue(shadowOf(home).lastEvaluatedJavascript.orEmpty().startsWith("/*\n * consent_handler.js"))
        // The app registers the bridge under this name; the test calls it directly, as the page's
        // script would once the form is sent.
        val bridge = shadowOf(home).getJavascriptInterface("android_cbg3app_interface") as WebsiteInterface
        bridge.loginStatusChanged("", "")

        assertTrue("consent not stored", until { user.consent == true })
        // assertIsEnabled throws while the tab is disabled, so runCatching turns each attempt into
        // a yes or no for until.
        assertTrue(until { runCatching { categories.assertIsEnabled() }.isSuccess })
    }

    /** The SAML web view of stadtwerk, opened by its sign-in button, and the stand-in IdP's redirect for [user]. */
    private fun samlWebView(user: String, password: String): Pair<WebView, String> {
        // Tapping sign in for this platform opens a WebView on its web URL instead of logging in
        // with fields.
        tap(MainScreen.LOGIN_BUTTON)
        val platform = host.backend.platform("stadtwerk")
        val webView = webViewLoading(platform.webUrl + "?lang=de")
        // Redirects are not followed so that the 302 and its Location header can be read; the
        // Location is relative and is appended to the web URL to form the redirect.
        val idp = URL(platform.webUrl + "/saml/idp").openConnection() as HttpURLConnection
        idp.instanceFollowRedirects = false
        idp.requestMethod = "POST"
        idp.doOutput = true
        // The password is URL-encoded so characters such as the hash sign reach the identity
        // provider as typed.
        idp.outputStream.use { it.write("username=$user&password=${Uri.encode(password)}".toByteArray()) }
        assertEquals(302, idp.responseCode)
        return webView to platform.webUrl + idp.getHeaderField("Location")
    }

    /** What the WebView does with a redirect to [url]: asks the client, then starts the page. */
    private fun redirect(webView: WebView, url: String) {
        // The test requires follow to answer false for the redirect before it reports the page
        // start to the client, the call the app reacts to.
        assertFalse(WebPages.follow(webView, url, redirect = true))
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
    }

    @Test
    @Config(qualifiers = "de-w411dp-h891dp-xxhdpi")
    fun samlLoginWithTheIdpRedirectShowsTheTabs() {
        val activity = loginPage("stadtwerk")
        val (webView, redirectUrl) = samlWebView("clara", "Netz#2024")
        // The redirect must carry a user id and a hash segment, the parts the app passes on for
        // the SAML login.
        assertTrue(redirectUrl, redirectUrl.contains("/home/uid/sw-1001/hash/"))
        redirect(webView, redirectUrl)

        shows(activity, text(R.string.navigation_item_home))
        assertNotNull(host.get<UserPreference>().loginToken)
        // The backend's call log shows the app exchanged the redirect for tokens through the SAML
        // login endpoint.
        assertTrue(host.backend.calls.contains("POST /api/saml/login"))
    }

    @Test
    @Config(qualifiers = "de-w411dp-h891dp-xxhdpi")
    fun samlLoginWithAWrongHashShowsTheSamlErrorDialog() {
        val activity = loginPage("stadtwerk")
        val (webView, redirectUrl) = samlWebView("clara", "Netz#2024")
        // Only the last path segment, the one after hash/, is swapped, so the user id stays valid
        // and only the hash no longer matches.
        redirect(webView, redirectUrl.substringBeforeLast('/') + "/0000")

        shows(activity, text(R.string.dialog_saml_error_headline), text(R.string.dialog_saml_error_content))
        assertNull(host.get<UserPreference>().loginToken)
        compose.onNodeWithText(text(R.string.dialog_saml_error_button_text)).performClick()
        gone(activity, text(R.string.dialog_saml_error_headline))
        // The SAML web view is closed as well: the login page with its sign-in button is back.
        assertTrue(until { WebPages.webViews().isEmpty() })
        shows(activity, text(R.string.lbl_login))
    }

    @Test
    fun contactSupportMailCarriesAddressAndChecksumBlock() {
        // Registering a package that answers mailto intents lets the support button resolve a mail
        // app, and the started intent can then be read from the activity.
        val mailApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Mail" } }
        shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp)
        val activity = loginPage("alpen")
        // Any wrong password produces the login issue dialog whose primary button starts the
        // support mail.
        typeLogin("anna@alpen.example", "wrong")
        shows(activity, text(R.string.dialog_login_issue_headline))
        compose.onNodeWithText(text(R.string.dialog_login_issue_button_primary)).performClick()

        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf("support-en@example.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(text(R.string.contact_support_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body starts with the intro text, three blank lines and then the opening +++ of the
        // block.
        assertTrue(body, body.startsWith(text(R.string.support_mail_intro) + "\n\n\n\n+++\n"))
        // The block runs from the first +++ to the last ---, both markers included, and is exactly
        // the text the checksum covers.
        val block = "+++" + body.substringAfter("+++").substringBeforeLast("---") + "---"
        val lines = block.lines()
        assertEquals("Email: anna@alpen.example", lines[1])
        assertEquals("Platform: " + host.backend.platform("alpen").platformUrl, lines[2])
        assertTrue(lines[3], Regex("Time \\(UTC\\): \\d{4}-\\d\\d-\\d\\dT.*Z").matches(lines[3]))
        assertEquals("X-Request-ID: " + host.get<de.vallador.shared.data.preferences.settings.SettingsPreference>().xRequestID, lines[5])
        // The checksum is MD5 over the block with a fixed suffix appended, written as two
        // lowercase hex digits per byte: a byte of 10 becomes 0a, and 16 bytes give 32 characters,
        // which must be all that follows the last ---.
        val md5 = MessageDigest.getInstance("MD5").digest((block + "<HASH_SECRET>").toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(md5, body.substringAfterLast("---\n"))
        // The dialog closes once the mail app has been started.
        gone(activity, text(R.string.dialog_login_issue_headline))
    }

    @Test
    fun registrationAndForgotPasswordOpenInTheWebSheet() {
        val activity = loginPage("alpen")
        val webUrl = host.backend.platform("alpen").webUrl
        val backToApp = text(R.string.accessibility_back_to_app)
        // The forgot-password link opens the web login page, not a page of its own.
        for ((link, url) in listOf(text(R.string.lbl_register) to "$webUrl/registration?lang=en",
            text(R.string.lbl_forgot_password) to "$webUrl/login?lang=en")) {
            tapText(link)
            shows(activity, backToApp)
            webViewLoading(url)
            // Opening the web sheet must set the app version cookie for the platform's web URL,
            // which is awaited since it may follow the page load.
            assertTrue(until { CookieManager.getInstance().getCookie(webUrl).orEmpty().contains("app_xappversion=") })
            compose.onNodeWithText(backToApp).performClick()
            gone(activity, backToApp)
        }
    }

    @Test
    fun legalLinksOpenTheInAppBrowser() {
        val activity = loginPage("alpen")
        val webUrl = host.backend.platform("alpen").webUrl
        // Each legal link is paired with its path on the platform's web site, and each is opened
        // and closed in turn from the login page.
        for ((link, path) in listOf(R.string.lbl_legal_notice to "imprint", R.string.settings_privacy_text to "privacy",
            R.string.settings_terms_text to "terms", R.string.settings_accessibility_text to "accessibility")) {
            tapText(text(link))
            webViewLoading("$webUrl/$path?lang=en")
            // The stand-in answers that address with the page itself, not a redirect to its sign-in page.
            val (status, page) = WebPages.fetch("$webUrl/$path?lang=en")
            assertEquals(200, status)
            // The heading is the path with its first letter upper-cased: privacy must appear as an
            // h1 reading Privacy.
            assertTrue(page.contains("<h1>${path.replaceFirstChar { it.uppercase() }}</h1>"))
            // The login label disappearing and the link's own title appearing show the in-app
            // browser now covers the login page.
            gone(activity, text(R.string.lbl_login))
            shows(activity, text(link))
            // The toolbar back button is found in the unmerged tree, where its test tag sits on
            // the node itself.
            compose.onNodeWithTag(MenuItems.BACK_BUTTON.fullIdentifier, useUnmergedTree = true).performClick()
            shows(activity, text(R.string.lbl_login))
        }
    }

    @Test
    fun platformWithoutTheAppLanguageAsksAndGoesBackToSearch() {
        // stadtwerk is German only; the app runs in English here.
        val activity = loginPage("stadtwerk", text(R.string.language_not_available_title))
        // Choosing back on the language dialog leaves the login page for the platform selection.
        compose.onNodeWithText(text(R.string.language_not_available_back)).performClick()
        shows(activity, text(R.string.welcome_title))
        gone(activity, text(R.string.language_not_available_title))
    }
}
