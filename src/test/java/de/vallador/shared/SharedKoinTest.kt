/*
 * Base class for the shared tests. Before each test it installs HostKeyStore, builds the Koin
 * graph as the app does and then replaces PlatformApi with one built on a Ktor MockEngine. The
 * engine records every request and answers from routes, keyed "METHOD /path", with 404 for
 * anything unknown. Subclasses fill routes in their own @Before, which runs after this one, and
 * inspect requests through calls and bodyOf. pushUpdates collects every platform handed to the
 * push client. A test can call stopShared and then startShared itself to simulate an app restart.
 */
package de.vallador.shared

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import de.vallador.host.HostKeyStore
import de.vallador.shared.config.BackendEnvironment
import de.vallador.shared.config.BuildVariant
import de.vallador.shared.config.Country
import de.vallador.shared.config.NativeAppHandler
import de.vallador.shared.config.OperatingSystem
import de.vallador.shared.config.UrlsConfig
import de.vallador.shared.data.network.PlatformApi
import de.vallador.shared.data.network.login.PlatformData
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.http.toHttpDate
import io.ktor.util.date.GMTDate
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Collections

/**
 * Starts the shared Koin graph as the app does (ALPHA build, custom URLs) with PlatformApi on a
 * Ktor MockEngine that answers from [routes] ("METHOD /path" -> status and JSON body).
 */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
abstract class SharedKoinTest {
    /**
     * The body defaults to "{}", so a route that only sets a status still returns valid JSON.
     */
    class Reply(val status: Int, val json: String = "{}")

    /**
     * These lists are synchronized because the engine reads routes and appends requests from
     * whatever thread makes the call, not only the test thread.
     */
    val routes = Collections.synchronizedMap(mutableMapOf<String, (HttpRequestData) -> Reply>())
    val requests: MutableList<HttpRequestData> = Collections.synchronizedList(mutableListOf())
    val pushUpdates: MutableList<PlatformData?> = Collections.synchronizedList(mutableListOf())
    lateinit var koin: Koin

    /**
     * Matches on method and encoded path only. The query string is not part of the key, so a find
     * request with a term still counts as "GET /api/platform/find".
     */
    fun calls(route: String) = requests.count { "${it.method.value} ${it.url.encodedPath}" == route }

    /**
     * Only TextContent bodies can be read here; any other body type gives "".
     */
    fun bodyOf(request: HttpRequestData) = (request.body as? TextContent)?.text.orEmpty()

    @Before
    fun startShared() {
        HostKeyStore.install()
        setCoreApplicationContext(ApplicationProvider.getApplicationContext())
        val push = object : CorePushNotificationClient {
            override fun syncPushNotificationsWithPermission() = Unit
            override fun shouldUpdatePlatformAttributes(platform: PlatformData?) { pushUpdates += platform }
            override fun updateUserLanguage() = Unit
            override fun getPushNotificationUserId(): String? = null
        }
        val language = object : NativeAppHandler {
            override fun getLanguageCode() = "de"
        }
        val engine = MockEngine { request ->
            requests += request
            // The key is built the same way as in calls(). The route receives the request, so it
            // can answer according to its headers.
            val reply = routes["${request.method.value} ${request.url.encodedPath}"]?.invoke(request)
                ?: Reply(404, """{"error":"not found"}""")
            // A 401 also carries a Bearer WWW-Authenticate challenge, as a server asking for a
            // bearer token would send.
            val headers = if (reply.status == 401) {
                headersOf(HttpHeaders.ContentType to listOf("application/json"), HttpHeaders.WWWAuthenticate to listOf("Bearer"))
            } else {
                headersOf(HttpHeaders.ContentType, "application/json")
            }
            respond(reply.json, HttpStatusCode.fromValue(reply.status), headers)
        }
        koin = CoreComponent(
            BuildVariant.ALPHA, Country.DE("test.app"), BackendEnvironment.PRODUCTION,
            UrlsConfig(apiUrl = "https://api.test", platformDomain = "portal-de.example"),
            push, language, OperatingSystem.ANDROID, "123",
        ).initKoin().koin
        // This module is loaded after initKoin, so its factory takes the place of the graph's
        // PlatformApi. Every get<PlatformApi>() then builds one on the mock engine, with its other
        // five arguments taken from the graph.
        loadKoinModules(module { factory { PlatformApi(get(), get(), get(), get(), get(), engine) } })
    }

    @After
    fun stopShared() {
        stopKoin()
    }

    companion object {
        /**
         * The find reply has loginType 1, while the info reply below has login_type 2. The
         * selection test shows that the info values win.
         */
        const val PLATFORM_JSON =
            """{"id":7,"platform_url":"acme.example","name":"Acme","showDisclaimer":false,"languages":["de"],"loginType":1}"""
        const val PLATFORM_INFO_JSON =
            """{"id":7,"name":"Acme","short_name":"acme","language":"de","country":"de",
               "domain_address":{"subdomain":"acme","domain":"example","tld":"de"},
               "languages":["de","en"],"show_disclaimer":true,"login_type":2}"""
        val PLATFORM = PlatformData(id = 7, url = "acme.example", name = "Acme", shortName = "acme")

        /** A Set-Cookie header value expiring [inMillis] from now. */
        fun setCookie(value: String, inMillis: Long) =
            "SID=$value; Expires=${GMTDate(System.currentTimeMillis() + inMillis).toHttpDate()}; Path=/"

        /**
         * One hour in milliseconds.
         */
        const val HOUR = 3_600_000L
    }
}
