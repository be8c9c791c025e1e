/*
 * Stand-in (test scope) for the app's backend API and the platform web hosts, which can't be had here.
 * It replaces the service the app reaches through UrlsConfig.apiUrl (platform search, info, design,
 * texts, teaser brands, password and SAML login, tokens, web cookie, categories, app info) and each
 * platform's web host (login redirect, consent form, pages behind the session cookie), written from
 * the app's callers. HTTPS on loopback with a self-signed certificate; trustInThisJvm() makes the
 * host side (tests, start command) trust it.
 *
 * Use: val host = BackendStandIn().start().trustInThisJvm()
 *      devmode prefs: keyEnvironment "Staging", keyCustomApiConfig {"apiUrl": host.apiUrl, "platformDomain": host.platformDomain}
 *      host.stop()
 */
package de.vallador.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.tls.HeldCertificate

/**
 * Serves the app's API and each platform's web host from separate HTTPS servers on loopback ports,
 * all sharing one cached daemon thread pool. It logs every request in calls and requests, answers
 * 503 for entries listed in failing, and turns any exception thrown by a handler into a 500.
 * Logins issue signed tokens kept in maps: a refresh consumes its refresh token and issues a new
 * pair, and invalidate ends the session together with its tokens and web sessions. A web-cookie
 * call creates a web session, which the platform host finds through the cookie sid_<shortName>.
 * apiUrl and the platform ports are set only by start(), and trustInThisJvm() has to run before
 * any client is built.
 */
class BackendStandIn(val platforms: List<StandInPlatform> = standInPlatforms()) {

    /** Lifetime of access tokens issued from now on; shorten it to have the next token expire. */
    @Volatile var accessTokenLifetimeMillis: Long = TimeUnit.HOURS.toMillis(1)

    /** Lifetime of web session cookies issued from now on (the app renews one within 1 h of expiry). */
    @Volatile var cookieLifetimeMillis: Long = TimeUnit.DAYS.toMillis(1)

    /** What /api/app/info answers. */
    @Volatile var appVariant: String = "full"
    @Volatile var startpageAction: String = "home"

    /** "METHOD path" of every request served, API and web hosts, in order. */
    val calls: MutableList<String> = CopyOnWriteArrayList()

    /** "METHOD path?query" and the Cookie header of every request served, in order. */
    val requests: MutableList<Pair<String, String?>> = CopyOnWriteArrayList()

    /** "METHOD path" of requests answered 503 (the service failing) while listed. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The server certificate (localhost, 127.0.0.1): one per JVM, see [jvmCertificate]. */
    val certificate: HeldCertificate = jvmCertificate()

    private var apiPort = 0
    private val servers = mutableListOf<HttpsServer>()
    private var executor: ExecutorService? = null

    /** For UrlsConfig.apiUrl. */
    val apiUrl: String get() = "https://localhost:$apiPort"

    /**
     * For UrlsConfig.platformDomain. It matches no "<name>.<env>.<host>" pattern, so the app keeps each
     * platform_url ("127.0.0.1:<port>") as the platform's web host.
     */
    val platformDomain: String = "localhost"

    fun platform(shortName: String): StandInPlatform = platforms.first { it.shortName == shortName }

    fun start(): BackendStandIn {
        check(servers.isEmpty()) { "already started" }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        executor = pool
        val tls = serverContext()
        fun serve(handle: (Call) -> Unit): HttpsServer =
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                // TLS 1.2: the JDK server's TLS streams now and then leave a TLS 1.3 request unanswered
                httpsConfigurator = object : HttpsConfigurator(tls) {
                    override fun configure(params: HttpsParameters) {
                        params.setSSLParameters(tls.defaultSSLParameters.apply { protocols = arrayOf("TLSv1.2") })
                    }
                }
                setExecutor(pool)
                createContext("/") { exchange ->
                    val call = Call(exchange)
                    calls += "${call.method} ${call.path}"
                    requests += "${call.method} ${exchange.requestURI}" to call.header("Cookie")
                    try {
                        if ("${call.method} ${call.path}" in failing) {
                            call.json(503, buildJsonObject { put("error", "unavailable") })
                        } else {
                            handle(call)
                        }
                    } catch (e: Exception) {
                        call.json(500, buildJsonObject { put("error", "server_error"); put("message", e.toString()) })
                    } finally {
                        exchange.close()
                    }
                }
                start()
                servers += this
            }
        apiPort = serve(::api).address.port
        platforms.forEach { p -> p.port = serve { web(p, it) }.address.port }
        return this
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
        executor?.shutdownNow()
        executor = null
    }

    /**
     * Makes this JVM trust the stand-in's certificate besides the usual ones: as the default trust
     * store (what OkHttp, and so Ktor's OkHttp engine, reads), the default SSLContext and
     * HttpsURLConnection's default socket factory.
     */
    fun trustInThisJvm(): BackendStandIn {
        val defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
        val password = "stand-in".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, password) }
        defaults.acceptedIssuers.forEachIndexed { i, ca -> store.setCertificateEntry("ca-$i", ca) }
        store.setCertificateEntry("backend-stand-in", certificate.certificate)
        val file = File.createTempFile("backend-stand-in", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, password) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", String(password))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        return this
    }

    /**
     * The server's TLS context. Under Robolectric, whose Conscrypt provider comes first, the JDK's own
     * TLS engine fails to initialise (its EC groups meet Conscrypt's parameters), so Conscrypt serves
     * TLS there; elsewhere the JDK's default does.
     */
    private fun serverContext(): SSLContext {
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, password)
            setKeyEntry("server", certificate.keyPair.private, password, arrayOf(certificate.certificate))
        }
        val conscrypt = Security.getProvider("Conscrypt")
        val kmf = (conscrypt?.let { KeyManagerFactory.getInstance("PKIX", it) }
            ?: KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())).apply { init(keys, password) }
        return (conscrypt?.let { SSLContext.getInstance("TLS", it) } ?: SSLContext.getInstance("TLS"))
            .apply { init(kmf.keyManagers, null, null) }
    }

    // ---------------------------------------------------------------- sessions and tokens

    private class Session(val platform: StandInPlatform, val user: String) {
        val sid: String = UUID.randomUUID().toString()
        @Volatile var alive = true
    }

    private class Grant(val session: Session, val expiresAt: Long)

    private class WebSession(val session: Session, val expiresAt: Long) {
        @Volatile var consent = false
    }

    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()
    private val webSessions = ConcurrentHashMap<String, WebSession>()

    /** Ends every refresh grant (as a password change elsewhere would): refreshing is refused from now on. */
    fun revokeRefreshTokens() = refreshTokens.clear()

    /** Whether [refreshToken] would be accepted by /api/token/refresh now. */
    fun isRefreshTokenActive(refreshToken: String): Boolean = refreshTokens[refreshToken]?.alive == true

    /** Consent recorded on the web host for the session cookie ("name=value..." or just the value); null if unknown. */
    fun consentOf(cookie: String): Boolean? =
        webSessions[cookie.substringBefore(';').substringAfter('=')]?.consent

    /** The hash the SAML identity provider of [platform] hands out with [uid]. */
    fun samlHash(platform: StandInPlatform, uid: String): String =
        hmac("saml|${platform.platformUrl}|$uid").joinToString("") { "%02x".format(it) }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun b64url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun randomToken() = b64url(ByteArray(32).also { SecureRandom().nextBytes(it) })

    private fun issueTokens(session: Session): JsonObject {
        val now = System.currentTimeMillis()
        val expiresAt = now + accessTokenLifetimeMillis
        val header = b64url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64url(
            buildJsonObject {
                put("sub", session.user)
                put("platform", session.platform.platformUrl)
                put("sid", session.sid)
                put("jti", UUID.randomUUID().toString())
                put("iat", now / 1000)
                put("exp", expiresAt / 1000)
            }.toString().toByteArray()
        )
        val token = "$header.$payload.${b64url(hmac("$header.$payload"))}"
        val refreshToken = randomToken()
        accessTokens[token] = Grant(session, expiresAt)
        refreshTokens[refreshToken] = session
        return buildJsonObject { put("token", token); put("refresh_token", refreshToken) }
    }

    /** The session of a valid, unexpired bearer token of this stand-in, else null. */
    private fun bearer(call: Call): Session? {
        val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val parts = token.split('.')
        if (parts.size != 3) return null
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(signature, hmac("${parts[0]}.${parts[1]}"))) return null
        val grant = accessTokens[token] ?: return null
        return grant.session.takeIf { it.alive && System.currentTimeMillis() < grant.expiresAt }
    }

    private fun authorized(call: Call, answer: (Session) -> Unit) {
        val session = bearer(call)
        if (session == null) {
            call.headers["WWW-Authenticate"] = """Bearer error="invalid_token""""
            call.json(401, buildJsonObject { put("error", "invalid_token") })
        } else {
            answer(session)
        }
    }

    private fun refreshTokenOf(body: JsonObject?): String? =
        (body?.get("refresh_token") ?: body?.get("refreshToken"))?.stringOrNull()

    // ---------------------------------------------------------------- API

    private fun api(call: Call) {
        when ("${call.method} ${call.path}") {
            "GET /api/platform/find" -> call.json(200, buildJsonArray {
                val term = call.query["term"].orEmpty().trim().lowercase()
                if (term.isNotEmpty()) platforms
                    // also by address, and by the host an older app version kept: the tenant under the platform domain
                    .filter {
                        term in it.name.lowercase() || term in it.shortName || term in it.platformUrl ||
                            term == "${it.shortName}.$platformDomain"
                    }
                    .forEach { add(platformData(it)) }
            })
            "POST /api/platform/info" -> withPlatform(call) { platformInfo(it) }
            "POST /api/platform/design" -> withPlatform(call) { design(it) }
            "POST /api/platform/texts" -> withPlatform(call) { texts(it) }
            "POST /api/platform/teaser-brands" -> withPlatform(call) { brands(it) }
            "POST /api/login" -> login(call)
            "POST /api/saml/login" -> samlLogin(call)
            "POST /api/web-cookie" -> authorized(call) { session -> webCookie(call, session) }
            "POST /api/token/refresh" -> {
                val session = refreshTokenOf(call.jsonBody())?.let { refreshTokens.remove(it) }
                if (session == null || !session.alive) {
                    call.json(401, buildJsonObject { put("error", "invalid_grant") })
                } else {
                    call.json(200, issueTokens(session))
                }
            }
            "POST /api/token/invalidate" -> {
                val session = refreshTokenOf(call.jsonBody())?.let { refreshTokens.remove(it) }
                if (session == null) {
                    call.json(400, buildJsonObject { put("error", "invalid_grant") })
                } else {
                    session.alive = false
                    accessTokens.values.removeIf { it.session === session }
                    webSessions.values.removeIf { it.session === session }
                    call.json(200, buildJsonObject { put("invalidated", true) })
                }
            }
            "GET /api/app/info" -> call.json(200, buildJsonObject {
                put("variant", appVariant)
                put("startpage_action", startpageAction)
            })
            "GET /api/platform/categories" -> authorized(call) { session ->
                call.json(200, buildJsonArray { session.platform.categories.forEach { add(category(it)) } })
            }
            else -> call.json(404, buildJsonObject { put("error", "not_found") })
        }
    }

    private fun withPlatform(call: Call, answer: (StandInPlatform) -> JsonElement) {
        val url = call.jsonBody()?.get("platform_url")?.stringOrNull()
        val platform = platforms.firstOrNull { it.platformUrl == url }
        if (platform == null) {
            call.json(404, buildJsonObject { put("error", "platform_not_found") })
        } else {
            call.json(200, answer(platform))
        }
    }

    private fun platformData(p: StandInPlatform) = buildJsonObject {
        put("id", p.id)
        put("platform_url", p.platformUrl)
        put("name", p.name)
        put("shortName", p.shortName)
        put("showDisclaimer", p.showDisclaimer)
        putJsonArray("languages") { p.languages.forEach { add(it) } }
        put("loginType", p.loginType)
    }

    private fun platformInfo(p: StandInPlatform) = buildJsonObject {
        put("id", p.id)
        put("name", p.name)
        put("short_name", p.shortName)
        put("language", p.defaultLanguage)
        put("country", "de")
        putJsonObject("domain_address") {
            put("subdomain", p.shortName)
            put("domain", "localhost")
            put("tld", "")
        }
        putJsonArray("languages") { p.languages.forEach { add(it) } }
        put("show_disclaimer", p.showDisclaimer)
        put("login_type", p.loginType)
    }

    private fun design(p: StandInPlatform) = buildJsonObject {
        put("id", p.id)
        putJsonObject("design") {
            put("css", ":root{--cta:${hex(p.cta)};--header:${hex(p.headerColor)}}")
            put("headerAsset", "${p.webUrl}/assets/header.png")
            putJsonObject("headerMobile") {
                put("logoAsset", "${p.webUrl}/assets/logo.png")
                put("backgroundAsset", "${p.webUrl}/assets/header.png")
                put("backgroundColor", hex(p.headerColor))
            }
            putJsonObject("colors") {
                putJsonArray("general") {
                    p.colors.forEachIndexed { i, rgb ->
                        add(buildJsonObject { put("id", "nrCbg3_${i + 1}"); put("value", hex(rgb)) })
                    }
                }
                put("cta", hex(p.cta))
            }
        }
    }

    private fun texts(p: StandInPlatform) = buildJsonObject {
        p.texts.forEach { (language, t) ->
            putJsonObject(language) {
                put("startpage", t.startpage)
                put("cbg3MobileHeadline", t.headline)
                put("cbg3MobileSubline1", t.subline1)
                put("cbg3MobileSubline2", t.subline2)
            }
        }
    }

    private fun brands(p: StandInPlatform) = buildJsonArray {
        p.brands.forEach { b ->
            add(buildJsonObject {
                put("id", b.id)
                put("label", b.label)
                put("locale", b.locale)
                put("publicLogoUrl", "${p.webUrl}/assets/brands/${b.id}.png")
            })
        }
    }

    private fun category(c: StandInCategory): JsonObject = buildJsonObject {
        put("id", c.id)
        put("name", c.name)
        put("name_tracking", c.slug)
        putJsonArray("sub_categories") { c.children.forEach { add(category(it)) } }
        put("uri", c.uri)
        put("offers_count", c.offersCount)
    }

    private val messages = mapOf(
        "PLATFORM_NOT_FOUND" to mapOf(
            "de" to "Diese Plattform gibt es nicht.", "en" to "This platform does not exist."
        ),
        "WRONG_CREDENTIALS" to mapOf(
            "de" to "E-Mail-Adresse oder Passwort ist nicht korrekt.",
            "en" to "Email address or password is not correct.",
            "tr" to "E-posta adresi veya şifre yanlış."
        ),
        "SAML_ONLY" to mapOf(
            "de" to "Bitte melden Sie sich mit Ihrem Firmenkonto an.", "en" to "Please sign in with your company account."
        ),
        "SAML_FAILED" to mapOf(
            "de" to "Die Anmeldung mit Ihrem Firmenkonto ist fehlgeschlagen.",
            "en" to "Signing in with your company account failed."
        ),
    )

    /** A LoginError body: {"error", "legacy": {"reason", "message"}} with the message in [language]. */
    private fun loginError(call: Call, status: Int, error: String, reason: String, language: String?) {
        val texts = messages.getValue(reason)
        call.json(status, buildJsonObject {
            put("error", error)
            putJsonObject("legacy") {
                put("reason", reason)
                put("message", texts[language?.take(2)?.lowercase()] ?: texts.getValue("en"))
            }
        })
    }

    private fun login(call: Call) {
        val body = call.jsonBody()
        val language = body?.get("language")?.stringOrNull()
        val platform = platforms.firstOrNull { it.platformUrl == body?.get("platform_url")?.stringOrNull() }
        val username = body?.get("username")?.stringOrNull()?.trim()?.lowercase()
        val sent = body?.get("password")?.stringOrNull()
        val password = when (body?.get("pwd_encoding")?.stringOrNull()) {
            "base64" -> sent?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }
            "plain" -> sent
            else -> null
        }
        when {
            body == null || username == null || password == null ->
                call.json(400, buildJsonObject { put("error", "invalid_request") })
            platform == null -> loginError(call, 404, "platform_not_found", "PLATFORM_NOT_FOUND", language)
            platform.loginType == LOGIN_SAML -> loginError(call, 403, "login_type_not_allowed", "SAML_ONLY", language)
            platform.users[username] != password ->
                loginError(call, 401, "invalid_credentials", "WRONG_CREDENTIALS", language)
            else -> call.json(200, issueTokens(Session(platform, username)))
        }
    }

    private fun samlLogin(call: Call) {
        val body = call.jsonBody()
        val platform = platforms.firstOrNull { it.platformUrl == body?.get("platform_url")?.stringOrNull() }
        val uid = body?.get("uid")?.stringOrNull()
        val hash = body?.get("hash")?.stringOrNull()
        when {
            platform == null -> loginError(call, 404, "platform_not_found", "PLATFORM_NOT_FOUND", null)
            platform.loginType != LOGIN_SAML || uid == null || hash == null ||
                uid !in platform.samlUsers || !MessageDigest.isEqual(hash.toByteArray(), samlHash(platform, uid).toByteArray()) ->
                loginError(call, 401, "invalid_saml_assertion", "SAML_FAILED", platform.defaultLanguage)
            else -> call.json(200, issueTokens(Session(platform, uid)))
        }
    }

    private val cookieDate = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC)

    private fun cookieName(p: StandInPlatform) = "sid_${p.shortName}"

    private fun webCookie(call: Call, session: Session) {
        val value = randomToken()
        val expiresAt = System.currentTimeMillis() + cookieLifetimeMillis
        webSessions[value] = WebSession(session, expiresAt)
        val cookie = "${cookieName(session.platform)}=$value; Expires=${cookieDate.format(Instant.ofEpochMilli(expiresAt))}; Path=/; Secure; HttpOnly"
        call.json(200, buildJsonObject { put("Set-Cookie", cookie) })
    }

    // ---------------------------------------------------------------- platform web hosts

    private fun web(p: StandInPlatform, call: Call) {
        val web = call.cookies()[cookieName(p)]?.let { webSessions[it] }
            ?.takeIf { it.session.platform === p && it.session.alive && System.currentTimeMillis() < it.expiresAt }
        val path = call.path
        val language = call.query["lang"]
        val isSaml = p.loginType == LOGIN_SAML
        when {
            call.method == "POST" && path == "/" -> when {
                call.form()["disclaimerAccept"] != "1" -> call.html(400, page(p, language, "Bad request", "disclaimerAccept=1 expected"))
                web == null -> call.html(403, page(p, language, "Forbidden", "No valid session"))
                else -> {
                    web.consent = true
                    call.redirect("/home")
                }
            }
            call.method == "POST" && path == "/saml/idp" && isSaml -> {
                val form = call.form()
                val uid = p.samlUsers.entries.firstOrNull { it.value == (form["username"] to form["password"]) }?.key
                if (uid == null) {
                    call.html(401, page(p, language, "Company sign-in", "Wrong user name or password.", idpForm = true))
                } else {
                    call.redirect("/home/uid/$uid/hash/${samlHash(p, uid)}")
                }
            }
            call.method != "GET" -> call.html(405, page(p, language, "Method not allowed", call.method))
            path == "/login" -> call.redirect(if (web != null) "/home" else if (isSaml) "/saml/idp" else "/signin")
            path == "/" -> call.redirect(if (isSaml && web == null) "/saml/idp" else "/home")
            path == "/saml/idp" && isSaml -> call.html(200, page(p, language, "Company sign-in", "", idpForm = true))
            path.startsWith("/assets/") -> asset(p, path)?.let { call.send(200, it, "image/png") }
                ?: call.html(404, page(p, language, "Not found", path))
            path == "/logout" -> {
                call.cookies()[cookieName(p)]?.let { webSessions.remove(it) }
                call.headers["Set-Cookie"] = "${cookieName(p)}=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/"
                call.redirect("/login")
            }
            path == "/signin" -> call.html(200, page(p, language, "Sign in", "Sign in with your email address in the app."))
            path in PUBLIC_PAGES || path.startsWith("/meta/") || Regex("/home/uid/[^/]+/hash/[^/]+").matches(path) ->
                call.html(200, page(p, language, path.substringAfterLast('/').replaceFirstChar { it.uppercase() }, path))
            web == null -> call.redirect("/login")
            p.showDisclaimer && !web.consent -> call.html(200, page(p, language, "Disclaimer", "", consentForm = true))
            else -> call.html(200, content(p, path, call.query, language, web.session.user))
        }
    }

    private fun content(p: StandInPlatform, path: String, query: Map<String, String>, language: String?, user: String): String {
        val category = Regex("/category/(\\d+)(-.*)?").matchEntire(path)?.groupValues?.get(1)?.toInt()?.let { p.findCategory(it) }
        return when {
            path == "/home" || path == "/appindex" ->
                page(p, language, p.texts(language).headline, p.texts(language).startpage.replace("\r\n", "\n") + "\n$user")
            path == "/search" -> {
                val q = query["s"].orEmpty()
                val hits = allCategories(p.categories).filter { q.isNotBlank() && it.name.contains(q, ignoreCase = true) }
                page(p, language, "Search: $q", hits.joinToString("\n") { "${it.name} (${it.offersCount})" }.ifEmpty { "No results" })
            }
            category != null -> page(
                p, language, category.name,
                "${category.offersCount} offers\n" + category.children.joinToString("\n") { "${it.name} (${it.offersCount})" }
            )
            else -> page(p, language, path.trim('/').ifEmpty { "home" }, path)
        }
    }

    private fun allCategories(list: List<StandInCategory>): List<StandInCategory> =
        list.flatMap { listOf(it) + allCategories(it.children) }

    private fun page(
        p: StandInPlatform, language: String?, title: String, text: String,
        consentForm: Boolean = false, idpForm: Boolean = false,
    ): String = buildString {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        append("<!DOCTYPE html><html lang=\"${esc(language ?: p.defaultLanguage)}\"><head><meta charset=\"utf-8\">")
        append("<title>${esc(p.name)} - ${esc(title)}</title><style>body{font-family:sans-serif;margin:0}")
        append("header{background:${hex(p.headerColor)};color:#fff;padding:12px}main{padding:12px}")
        append("button{background:${hex(p.cta)};color:#fff;border:0;padding:8px}</style></head><body>")
        append("<header>${esc(p.name)}</header><main><h1>${esc(title)}</h1>")
        text.lines().filter { it.isNotBlank() }.forEach { append("<p>${esc(it)}</p>") }
        if (consentForm) {
            append("<p>${esc(p.texts(language).subline2)}</p><form method=\"post\" action=\"/\">")
            append("<input type=\"hidden\" name=\"disclaimerAccept\" value=\"1\"><button type=\"submit\">OK</button></form>")
        }
        if (idpForm) {
            append("<form method=\"post\" action=\"/saml/idp\"><input name=\"username\"><input name=\"password\" type=\"password\">")
            append("<button type=\"submit\">Sign in</button></form>")
        }
        append("</main></body></html>")
    }

    /** Plain coloured PNGs for the logo, header and brand logos of [p]. */
    private fun asset(p: StandInPlatform, path: String): ByteArray? {
        val (rgb, width, height) = when {
            path == "/assets/logo.png" -> Triple(p.colors[0], 96, 96)
            path == "/assets/header.png" -> Triple(p.headerColor, 360, 96)
            path.startsWith("/assets/brands/") ->
                p.brands.firstOrNull { path == "/assets/brands/${it.id}.png" }?.let { Triple(it.color, 160, 80) } ?: return null
            else -> return null
        }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    // ---------------------------------------------------------------- exchange helpers

    private class Call(private val exchange: HttpExchange) {
        val method: String = exchange.requestMethod.uppercase()
        val path: String = exchange.requestURI.path
        val query: Map<String, String> = decodeForm(exchange.requestURI.rawQuery)
        val headers: MutableMap<String, String> = linkedMapOf()
        private val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        fun jsonBody(): JsonObject? = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        fun form(): Map<String, String> = decodeForm(body)

        /** Name/value pairs of the Cookie header (the app may send a whole Set-Cookie line there). */
        fun cookies(): Map<String, String> = header("Cookie").orEmpty().split(';')
            .mapNotNull { part -> part.trim().split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }
            .toMap()

        fun send(status: Int, bytes: ByteArray?, contentType: String?) {
            contentType?.let { exchange.responseHeaders["Content-Type"] = listOf(it) }
            headers.forEach { (k, v) -> exchange.responseHeaders[k] = listOf(v) }
            if (bytes == null || bytes.isEmpty()) {
                exchange.sendResponseHeaders(status, -1)
            } else {
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }

        fun json(status: Int, element: JsonElement) =
            send(status, element.toString().toByteArray(), "application/json; charset=utf-8")

        fun html(status: Int, html: String) = send(status, html.toByteArray(), "text/html; charset=utf-8")

        fun redirect(location: String) {
            headers["Location"] = location
            send(302, null, null)
        }

        private fun decodeForm(raw: String?): Map<String, String> = raw.orEmpty().split('&')
            .filter { it.isNotEmpty() }
            .associate { pair ->
                val (k, v) = (pair.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
    }

    companion object {
        private const val CERTIFICATE_PROPERTY = "de.vallador.host.BackendStandIn.certificate"

        /** Pages a platform serves without a session: registration and the legal pages the login page links. */
        private val PUBLIC_PAGES = setOf("/registration", "/imprint", "/privacy", "/terms", "/accessibility")

        /**
         * Clients fix their trust when first built (Ktor's OkHttp engine shares one prototype client),
         * so every start in this JVM, in every Robolectric sandbox, serves the same certificate; it
         * is kept as PEM in a system property.
         */
        fun jvmCertificate(): HeldCertificate = synchronized(System.getProperties()) {
            System.getProperty(CERTIFICATE_PROPERTY)?.let { HeldCertificate.decode(it) }
                ?: HeldCertificate.Builder()
                    .commonName("localhost")
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1")
                    .duration(30, TimeUnit.DAYS)
                    .build()
                    .also { System.setProperty(CERTIFICATE_PROPERTY, it.certificatePem() + it.privateKeyPkcs8Pem()) }
        }
    }

    private fun JsonElement.stringOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull
}
