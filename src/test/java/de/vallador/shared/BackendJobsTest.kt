/*
 * Runs the shared usecases end to end against a BackendStandIn host, going through the app's real
 * PlatformApi instead of a mock engine. start() brings the host up, trusts it in this JVM,
 * installs HostKeyStore and only then builds the Koin graph from the host's URLs. stop() stops
 * Koin and then the host. The helpers select a platform by search and log in with a password; the
 * tests then check UserPreference and what the host recorded. Several tests change host lifetimes
 * around a login to force a cookie renewal or a token refresh.
 */
package de.vallador.shared

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import de.vallador.host.BackendStandIn
import de.vallador.host.HostKeyStore
import de.vallador.shared.config.BackendEnvironment
import de.vallador.shared.config.BuildVariant
import de.vallador.shared.config.Country
import de.vallador.shared.config.NativeAppHandler
import de.vallador.shared.config.OperatingSystem
import de.vallador.shared.config.UrlsConfig
import de.vallador.shared.data.network.PlatformApi
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.preferences.user.UserPreference
import de.vallador.shared.domain.AuthorizationUsecase
import de.vallador.shared.domain.FetchAppInfoUseCase
import de.vallador.shared.domain.GetAppInfoUseCase
import de.vallador.shared.domain.GetCategoriesUsecase
import de.vallador.shared.domain.GetPlatformDesignUsecase
import de.vallador.shared.domain.GetPlatformTextsUsecase
import de.vallador.shared.domain.GetTeaserBrandsUsecase
import de.vallador.shared.domain.LoginSamlParams
import de.vallador.shared.domain.LogoutUsecase
import de.vallador.shared.domain.SearchPlatformUsecase
import de.vallador.shared.domain.SelectPlatformUsecase
import de.vallador.shared.domain.ShouldShowConsentUsecase
import de.vallador.shared.domain.VerifyCookieExpirationUsecase
import de.vallador.shared.domain.model.AppVariant
import de.vallador.shared.domain.model.StartPageAction
import io.ktor.http.parseServerSetCookieHeader
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shared jobs against the backend stand-in, through the app's own PlatformApi as Koin joins it. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    /**
     * JUnit creates a new test instance for every test, so every test gets its own host with
     * default lifetimes and no earlier sessions.
     */
    private val host = BackendStandIn()
    private lateinit var koin: Koin
    private lateinit var user: UserPreference

    @Before
    fun start() {
        // The order matters. The host is started and trusted, the keystore provider is installed
        // and the application context is set, and only then is the graph built from host.apiUrl
        // and host.platformDomain.
        host.start().trustInThisJvm()
        HostKeyStore.install()
        setCoreApplicationContext(ApplicationProvider.getApplicationContext())
        // The push client does nothing here, and the language handler always answers "de".
        val push = object : CorePushNotificationClient {
            override fun syncPushNotificationsWithPermission() = Unit
            override fun shouldUpdatePlatformAttributes(platform: PlatformData?) = Unit
            override fun updateUserLanguage() = Unit
            override fun getPushNotificationUserId(): String? = null
        }
        val language = object : NativeAppHandler {
            override fun getLanguageCode() = "de"
        }
        // What the app starts with after the backend dialog saved a custom config (Staging).
        koin = CoreComponent(
            BuildVariant.ALPHA, Country.DE("test.app"), BackendEnvironment.STAGING,
            UrlsConfig(apiUrl = host.apiUrl, platformDomain = host.platformDomain),
            push, language, OperatingSystem.ANDROID, "123",
        ).initKoin().koin
        user = koin.get()
    }

    @After
    fun stop() {
        // Stopping Koin lets the next test's initKoin start a new graph.
        stopKoin()
        host.stop()
    }

    /**
     * The search has to find exactly one platform, because single() throws otherwise. The result
     * is read back from user.platformData after selection, so it includes whatever the selection
     * stored beyond the search hit.
     */
    private suspend fun select(query: String): PlatformData {
        val found = koin.get<SearchPlatformUsecase>()(query)
        koin.get<SelectPlatformUsecase>()(found.single())
        return user.platformData!!
    }

    /**
     * Returns the success flag together with the error formatted as "reason: message", or null.
     * This lets one assertEquals compare a whole login outcome.
     */
    private suspend fun login(query: String, email: String, password: String): Pair<Boolean, String?> {
        val platform = select(query)
        val (ok, error) = koin.get<AuthorizationUsecase>()(email, password, platform)
        return ok to error?.let { "${it.reason}: ${it.message}" }
    }

    @Test
    fun searchAndSelectPlatformChangesTheLoginPage() = runBlocking {
        // "alp" matches two platforms, and the expected list fixes the order in which they come
        // back.
        assertEquals(
            listOf("Alpenverein Vorteilswelt", "Alpenblick Hotels Club"),
            koin.get<SearchPlatformUsecase>()("alp").map { it.name },
        )
        // The query "küste" with an umlaut finds the platform the host lists as "kueste".
        val kueste = select("küste")
        assertEquals(host.platform("kueste").webUrl, kueste.urlWithProtocol)
        assertTrue(kueste.showDisclaimer)
        assertEquals(listOf("de", "en", "tr"), kueste.languages)
        assertTrue(koin.get<PlatformApi>().checkRedirect(kueste))
        assertEquals("#0D47A1", koin.get<GetPlatformDesignUsecase>()()?.design?.headerMobile?.backgroundColor)
        // The header background colour from the design reply is also stored in user.platformDesign
        // as nrCbg3_1.
        assertEquals("#0D47A1", user.platformDesign?.nrCbg3_1)
        assertEquals("Ahoi beim Küstenclub", koin.get<GetPlatformTextsUsecase>()()?.get("de")?.cbg3MobileHeadline)
        assertEquals(listOf("Leuchtturm Moden", "Fischbrötchen Express"), koin.get<GetTeaserBrandsUsecase>()().map { it.label })

        // Selecting another platform replaces the design, texts and teaser brands read before.
        select("alpenverein")
        assertEquals("#2E7D32", koin.get<GetPlatformDesignUsecase>()()?.design?.colors?.general?.first()?.value)
        assertEquals("Servus!<br />Ihre Vorteile warten.", koin.get<GetPlatformTextsUsecase>()()?.get("de")?.startpage)
        assertEquals(3, koin.get<GetTeaserBrandsUsecase>()().size)
    }

    @Test
    fun passwordLoginRightAndWrong() = runBlocking {
        // A wrong password gives false, the WRONG_CREDENTIALS reason and the host's message, and
        // no token is stored.
        assertEquals(
            false to "WRONG_CREDENTIALS: E-Mail-Adresse oder Passwort ist nicht korrekt.",
            login("küste", "ben@kueste.example", "wrong"),
        )
        assertNull(user.loginToken)

        assertEquals(true to null, login("küste", "ben@kueste.example", "Meer-und-Wind1"))
        // The token has dot-separated parts. The second part is decoded as base64url, and its JSON
        // must contain numeric iat and exp claims, as in a JWT payload.
        val payload = String(Base64.getUrlDecoder().decode(user.loginToken!!.split('.')[1]))
        assertTrue(payload, Regex(""""iat":\d+,"exp":\d+""").containsMatchIn(payload))
        // The stored cookie starts with the platform's session name, sid_kueste.
        assertTrue(user.cookie!!.startsWith("sid_kueste="))
        // The platform has a disclaimer: consent is still to be given.
        assertTrue(koin.get<ShouldShowConsentUsecase>()().first())
    }

    @Test
    fun samlLoginChecksUidAndHash() = runBlocking {
        val platform = select("stadtwerk")
        val saml = host.platform("stadtwerk")
        // "00" is not the host's hash for sw-1001, so the login fails with SAML_FAILED.
        // host.samlHash then gives the matching hash for the same uid.
        val wrong = koin.get<AuthorizationUsecase>()(LoginSamlParams("sw-1001", "00", platform))
        assertEquals("SAML_FAILED", wrong.second?.reason)
        val right = koin.get<AuthorizationUsecase>()(LoginSamlParams("sw-1001", host.samlHash(saml, "sw-1001"), platform))
        assertEquals(true to null, right)
    }

    @Test
    fun webCookieNearExpiryIsRenewedAndConsentPostedSilently() = runBlocking {
        // A 30-minute cookie ends within the hour in which renewal is due. The check at 273 allows
        // one minute of slack above 30.
        host.cookieLifetimeMillis = 30 * 60 * 1000L
        login("küste", "ben@kueste.example", "Meer-und-Wind1")
        val first = user.cookie!!
        val expires = parseServerSetCookieHeader(first).expires!!.timestamp
        assertTrue(expires in System.currentTimeMillis()..System.currentTimeMillis() + 31 * 60 * 1000L)

        // The renewed cookie lives a day. The host reports consent for that new cookie without any
        // consent step by the test.
        host.cookieLifetimeMillis = 24 * 3600 * 1000L
        koin.get<VerifyCookieExpirationUsecase>()()

        val renewed = user.cookie!!
        assertNotEquals(first, renewed)
        assertEquals(true, host.consentOf(renewed))
        assertEquals(true, user.consent)
    }

    @Test
    fun categoriesWithAnExpiredTokenAreAnsweredAfterRefresh() = runBlocking {
        // The access token lives 1.5 s for this login and an hour after it. Sleeping 1.6 s lets
        // the stored token expire, while the refreshed one stays valid.
        host.accessTokenLifetimeMillis = 1500
        login("alpenverein", "Anna@alpen.example", "Gipfel-2024")
        host.accessTokenLifetimeMillis = 3600 * 1000L
        val expired = user.loginToken
        Thread.sleep(1600)

        val categories = koin.get<GetCategoriesUsecase>()()

        assertEquals(listOf("Sport", "Reisen", "Technik"), categories.map { it.name })
        val sport = categories.first()
        assertEquals(listOf("ALL_OFFERS_TAG", "Bergsport", "Wintersport"), sport.subcategories.map { it.name })
        // The first subcategory is ALL_OFFERS_TAG with 23 offers. The next one's URL is the
        // platform's webUrl plus "/category/11-bergsport".
        assertEquals(23, sport.subcategories.first().offersCount)
        assertEquals(host.platform("alpen").webUrl + "/category/11-bergsport", sport.subcategories[1].url)
        assertNotEquals(expired, user.loginToken)
        // host.calls shows that the expired token was replaced through the refresh endpoint.
        assertTrue(host.calls.contains("POST /api/token/refresh"))
    }

    @Test
    fun logoutInvalidatesTheRefreshToken() = runBlocking {
        login("alpenverein", "anna@alpen.example", "Gipfel-2024")
        val refreshToken = user.refreshToken!!
        val cookie = user.cookie!!
        assertTrue(host.isRefreshTokenActive(refreshToken))

        koin.get<LogoutUsecase>()()

        // After logout, the host no longer accepts the refresh token and holds no consent for the
        // old cookie, and both tokens are cleared locally.
        assertFalse(host.isRefreshTokenActive(refreshToken))
        assertNull(host.consentOf(cookie))
        assertNull(user.loginToken)
        assertNull(user.refreshToken)
    }

    @Test
    fun appInfoComesFromTheBackend() = runBlocking {
        // The host sends the lowercase values "light" and "appindex", which must map to the LIGHT
        // and APP_INDEX enum values.
        host.appVariant = "light"
        host.startpageAction = "appindex"
        koin.get<FetchAppInfoUseCase>()()
        val info = koin.get<GetAppInfoUseCase>()().first()
        assertEquals(AppVariant.LIGHT, info.appVariant)
        assertEquals(StartPageAction.APP_INDEX, info.startPageAction)
    }
}
