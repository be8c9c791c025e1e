/*
 * Wraps the platform backend's HTTP API: it searches for platforms, logs in with a password or
 * SAML, manages web cookies, consent and tokens, and fetches platform categories, brands, design,
 * texts, info and app info. There are three Ktor client setups. An unauthorized client is built
 * once and sends no bearer token. An authenticated client is built anew on each call to
 * getKtorHttpClientInstance, and it loads tokens through BearerTokenLoader and refreshes them
 * through networkCoreHandler. A mock client is used by get when mock data is enabled in the
 * settings. Every client hands each response to networkCoreHandler.handleResponse. The calls that
 * return NetworkResult translate transport failures and HTTP status codes into NetworkError
 * values. The login-style calls instead print failures and return false or null. Requests that
 * reach the backend take their host from the variant's apiUrl with the scheme stripped.
 */
package de.vallador.shared.data.network
import de.vallador.shared.KmmHttpFunctionsProvider
import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.login.AppInfoResponse
import de.vallador.shared.data.network.login.Authorization
import de.vallador.shared.data.network.login.CookieResponse
import de.vallador.shared.data.network.login.LoginError
import de.vallador.shared.data.network.login.LoginRequest
import de.vallador.shared.data.network.login.LoginRequestSaml
import de.vallador.shared.data.network.login.LoginResult
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.network.login.PlatformText
import de.vallador.shared.data.network.login.RefreshTokenRequest
import de.vallador.shared.data.network.platform.BrandDTO
import de.vallador.shared.data.network.platform.PlatformCategoryDTO
import de.vallador.shared.data.network.platform.PlatformDesignDTO
import de.vallador.shared.data.network.platform.PlatformInfo
import de.vallador.shared.data.network.platform.PlatformUrlRequest
import de.vallador.shared.data.network.util.NetworkError
import de.vallador.shared.data.network.util.NetworkResult
import de.vallador.shared.data.preferences.settings.SettingsPreference
import de.vallador.shared.data.preferences.user.UserPreference
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post
import io.ktor.client.plugins.resources.prepareGet
import io.ktor.client.plugins.resources.preparePost
import io.ktor.client.request.HttpSendPipeline
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.host
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.ParametersBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.path
import io.ktor.serialization.kotlinx.json.json
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json


/**
 * Owns the HTTP clients and the settings they read. engine is null by default, and createClient
 * then falls back to Ktor's default engine. An injected engine is used by the unauthorized client
 * and by every authenticated client. The mock client never uses it, because it is always built on
 * createMockEngine(). xRequestID in settingsPreference is read by both login calls and cleared
 * only after one of them succeeds.
 */
class PlatformApi(
    internal val userPreference: UserPreference,
    internal val coreConfig: CoreConfig,
    internal val networkCoreHandler: NetworkCoreHandler,
    private val settingsPreference: SettingsPreference,
    private val kmmHttpFunctionsProvider: KmmHttpFunctionsProvider,
    private val engine: HttpClientEngine? = null,
) {

    /**
     * Has no Auth plugin, so no Authorization header is attached. The login, SAML, consent, search
     * and public platform lookups run through this single shared instance.
     */
    private val unauthorizedKtorHttpClient = createClient {
        // Redirects are not followed, so a 302 reaches the caller unchanged. checkRedirect depends
        // on this, and requestHomeUrlWithSelectedLang and acceptConsent also count a 302 as
        // success.
        followRedirects = false
        install(ContentNegotiation) {
            json(
                Json {
                    prettyPrint = false
                    // ignoreUnknownKeys lets responses carry fields the DTOs lack without failing
                    // deserialization. isLenient accepts relaxed JSON, for example unquoted string
                    // values.
                    isLenient = true
                    ignoreUnknownKeys = true
                },
            )
        }
        install(UserAgent) {
            // Every client sends the same User-Agent from the platform provider, read once when
            // the client is built.
            agent = kmmHttpFunctionsProvider.getUserAgent()
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    println(message)
                }
            }
            // LogLevel.ALL prints the request line, the headers and the bodies of every exchange
            // through println.
            level = LogLevel.ALL
        }
        // Resources lets get(resource) and post(resource) build the URL path from a typed Api
        // resource object. Host and scheme still have to be set per request.
        install(Resources)
        // Runs for every response this client receives, HTTP errors included. It first passes the
        // response to UnauthorizedResponseLogger and then to the shared networkCoreHandler.
        // Requests that throw before a response arrives never reach this observer.
        install(ResponseObserver) {
            onResponse { response ->
                UnauthorizedResponseLogger(this@PlatformApi)(response)
                networkCoreHandler.handleResponse(response)
            }
        }
    }

    // Client that answers every request from the mock engine.
    private val mockedKtorHttpClient = HttpClient(createMockEngine()) {
        // Uses the same JSON settings and redirect handling as the unauthorized client, so a
        // mocked body is parsed exactly like a real one. This client is chosen only inside get,
        // when settingsPreference.enableMockData is true.
        followRedirects = false
        install(ContentNegotiation) {
            json(
                Json {
                    prettyPrint = false
                    isLenient = true
                    ignoreUnknownKeys = true
                },
            )
        }
        install(UserAgent) {
            agent = kmmHttpFunctionsProvider.getUserAgent()
        }
        install(Logging) {
            // MockedHttpLogger receives this PlatformApi instance, so it can read the internal
            // preferences and config.
            logger = MockedHttpLogger(this@PlatformApi)
            level = LogLevel.ALL
        }
        install(Resources)
        // The mocked responses also pass through networkCoreHandler.handleResponse. The shared
        // response handling therefore behaves the same with mock data.
        install(ResponseObserver) {
            onResponse { response ->
                MockedResponseLogger(this@PlatformApi)(response)
                networkCoreHandler.handleResponse(response)
            }
        }
    }

    // Uses the injected engine when there is one, otherwise the platform default engine.
    private fun createClient(config: HttpClientConfig<*>.() -> Unit): HttpClient =
        engine?.let { HttpClient(it, config) } ?: HttpClient(config)

    /**
     * Builds a new authenticated HttpClient on every call, so its plugins and token state are not
     * shared between calls. shouldRefreshToken decides whether a 401 may start a token refresh.
     * refreshToken() passes false, so a 401 on the refresh request itself makes the refresh block
     * return null. Ktor's bearer provider then gives up instead of starting another refresh.
     */
    private fun getKtorHttpClientInstance(
        shouldRefreshToken: Boolean = true
    ): HttpClient = createClient {
        install(ContentNegotiation) {
            json(
                Json {
                    prettyPrint = false
                    isLenient = true
                    ignoreUnknownKeys = true
                },
            )
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    println(message)
                }
            }
            level = LogLevel.ALL
            // Authorization headers are masked in the log output, so bearer tokens are not printed
            // even at LogLevel.ALL.
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }
        install(UserAgent) {
            agent = kmmHttpFunctionsProvider.getUserAgent()
        }
        install(Resources)
        defaultRequest {
            host = coreConfig.variant.apiConfig.urlsConfig?.apiUrl.orEmpty()
                .removePrefix("http://").removePrefix("https://")
        }

        // Bearer auth attaches tokens to requests and reacts to 401 responses by calling
        // refreshTokens. If the refresh block returns new tokens, Ktor retries the request once
        // with them.
        install(Auth) {
            bearer {
                loadTokens {
                    // BearerTokenLoader gets this instance and supplies the initial BearerTokens
                    // for each new client. It is invoked lazily by the auth plugin.
                    BearerTokenLoader(this@PlatformApi)()
                }
                refreshTokens {
                    // Returning null tells the bearer provider that no new tokens exist, so the
                    // 401 response goes back to the caller as is.
                    if (shouldRefreshToken) networkCoreHandler.refreshTokens(this) else null
                }
            }
        }
        install(ResponseObserver) {
            onResponse { response ->
                ResponseStatusLogger(this@PlatformApi)(response)
                // Uses ResponseStatusLogger here, while the unauthorized client uses
                // UnauthorizedResponseLogger. Both then call the same
                // networkCoreHandler.handleResponse.
                networkCoreHandler.handleResponse(response)
            }
        }
    }

    /**
     * Searches for platforms matching the given [query].
     *
     * Uses the unauthenticated HTTP client.
     */
    suspend fun searchPlatform(query: String): NetworkResult<List<PlatformData>, NetworkError> {
        // prepareRequest only builds a statement. Nothing is sent until execute() is called inside
        // the try below, so any connection failure is caught there.
        val statement = unauthorizedKtorHttpClient.prepareRequest {
            method = HttpMethod.Get
            url {
                // The unauthorized client has no defaultRequest. Scheme and host must therefore be
                // set on each request, and here the scheme is always HTTPS.
                protocol = URLProtocol.HTTPS
                // The configured API URL may carry a scheme; only the host part is used here
                host = (coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: "")
                    .removePrefix("http://")
                    .removePrefix("https://")
                // Builds the path /api/platform/find with the query as the "term" parameter. A
                // query of "ab" becomes ?term=ab, with Ktor doing the URL encoding.
                path("api", "platform", "find")
                parameters.append(
                    name = "term",
                    value = query
                )
            }
            headers {
                append(HttpHeaders.Accept, ContentType.Application.Json.toString())
                // The X-REQUESTED-WITH value comes from the variant's API config, and
                // searchPlatform, checkRedirect and get all send it.
                append("X-REQUESTED-WITH", coreConfig.variant.apiConfig.xRequestedWithValue)
            }
        }

        // The catch order matters: UnresolvedAddressException and SerializationException must come
        // before Exception, or the generic branch would swallow them. Any other exception, such as
        // a timeout, is also reported as NO_INTERNET.
        val response = try {
            statement.execute()
        } catch (e: UnresolvedAddressException) {
            Napier.e { "Unresolved address: ${e.message}" }
            return NetworkResult.Error(error = NetworkError.NO_INTERNET)
        } catch (e: SerializationException) {
            Napier.e { "Serialization error: ${e.message}" }
            return NetworkResult.Error(error = NetworkError.SERIALIZATION)
        } catch (e: Exception) {
            Napier.e { "Request failed: ${e.message}" }
            return NetworkResult.Error(error = NetworkError.NO_INTERNET)
        }

        // The body is parsed only for 2xx codes. A 404 or a 302, which is returned unfollowed,
        // falls to the else branch: it is logged and becomes UNKNOWN. A 503 becomes SERVER_ERROR.
        val statusCode = response.status.value
        return when (statusCode) {
            in 200..299 -> {
                try {
                    // A parse failure here happens after a successful exchange, so it is reported
                    // as SERIALIZATION or UNKNOWN rather than NO_INTERNET.
                    NetworkResult.Success(data = response.body<List<PlatformData>>())
                } catch (e: SerializationException) {
                    Napier.e { "Serialization error for response ${response.status}: ${e.message}" }
                    NetworkResult.Error(error = NetworkError.SERIALIZATION)
                } catch (e: Exception) {
                    Napier.e { "Unknown error for response ${response.status}: ${e.message}" }
                    NetworkResult.Error(error = NetworkError.UNKNOWN)
                }
            }
            401 -> NetworkResult.Error(error = NetworkError.UNAUTHORIZED)
            409 -> NetworkResult.Error(error = NetworkError.CONFLICT)
            408 -> NetworkResult.Error(error = NetworkError.REQUEST_TIMEOUT)
            413 -> NetworkResult.Error(error = NetworkError.PAYLOAD_TOO_LARGE)
            in 500..599 -> NetworkResult.Error(error = NetworkError.SERVER_ERROR)
            else -> {
                Napier.e { "Unexpected status code: ${response.status}" }
                NetworkResult.Error(error = NetworkError.UNKNOWN)
            }
        }
    }

    // Network calls of the platform API: checking for a login redirect and logging in,
    // reading back the authorization or the login error.
    // Failures are logged and turn into a false or null result instead of being thrown.
    suspend fun checkRedirect(platformData: PlatformData): Boolean {
        // Returns true only when the platform's /login page answers with exactly 302 Found. A 200,
        // any other status, or any exception gives false.
        return try {
            // urlWithProtocol already carries the scheme, so the full address is that value plus
            // "/login".
            val platformUrl = "${platformData.urlWithProtocol}/login"
            println(platformUrl)
            unauthorizedKtorHttpClient.get(platformUrl) {
                header(HttpHeaders.Accept, ContentType.Application.Json)
                header("X-REQUESTED-WITH", coreConfig.variant.apiConfig.xRequestedWithValue)
            }.status == HttpStatusCode.Found
        } catch (e: Exception) {
            println("PlatformApi exception ${e.cause} checkRedirect = $platformData")
            false
        }
    }

    /**
     * Has three outcomes. Exactly 200 yields a LoginResult with authorization. Any other status
     * yields a LoginResult with the body parsed as LoginError. Null comes back when the request
     * fails or either body cannot be parsed, because the catch turns every exception into null.
     */
    suspend fun login(data: LoginRequest): LoginResult? {
        return try {
            val baseUrl = coreConfig.variant.apiConfig.urlsConfig?.apiUrl
            val response = unauthorizedKtorHttpClient
                .post("$baseUrl/api/login") {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    // Sends the stored xRequestID, which is cleared on success below. A failed
                    // attempt therefore keeps the same value for the next try.
                    header(HttpHeaders.XRequestId, settingsPreference.xRequestID)
                    contentType(ContentType.Application.Json)
                    setBody<LoginRequest>(data)
                }

            // Only 200 counts as success here. A 201 or 204 would go down the error branch and be
            // parsed as LoginError.
            return if (response.status.value == HttpStatusCode.OK.value) {
                val authorization = response.body<Authorization>()
                // Cleared only after the Authorization body has been parsed. If that parse throws,
                // the stored ID survives and the method returns null.
                settingsPreference.xRequestID = null
                LoginResult(
                    authorization = authorization,
                )
            } else {
                println("Login unable to get token from login response code ${response.status.value}")
                LoginResult(
                    error = response.body<LoginError>()
                )
            }
        } catch (e: Exception) {
            println("PlatformApi exception ${e.cause}")
            null
        }
    }

    /**
     * Returns false without sending anything when no cookie is given. Otherwise it sends a GET
     * with the cookie and treats 2xx or an unfollowed 302 as success. Any exception gives false.
     */
    suspend fun requestHomeUrlWithSelectedLang(url: String, cookie: String?): Boolean {
        if (cookie == null) {
            return false
        }
        try {
            val response: HttpResponse = unauthorizedKtorHttpClient.get(
                urlString = url
            ) {
                headers {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    header(HttpHeaders.Cookie, cookie)
                }
                contentType(type = ContentType.Application.Json)
            }

            // A redirect (302) also counts as a successful response here
            return response.status.isSuccess() || response.status == HttpStatusCode.Found
        } catch (e: Exception) {
            println("PlatformApi exception " + e.cause)
            return false
        }
    }

    /**
     * Same flow as login, posting to /api/saml/login. An exact 200 yields the authorization and
     * clears xRequestID. Other statuses yield the parsed LoginError. Exceptions are printed and
     * fall through to the final return null.
     */
    suspend fun loginSAML(data: LoginRequestSaml): LoginResult? {
        try {
            val baseUrl = coreConfig.variant.apiConfig.urlsConfig?.apiUrl
            val fullUrl = baseUrl + "/api/saml/login"
            val response: HttpResponse = unauthorizedKtorHttpClient.post(
                urlString = fullUrl
            ) {
                headers {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    header(HttpHeaders.XRequestId, settingsPreference.xRequestID)
                }

                contentType(type = ContentType.Application.Json)

                setBody(body = data)
            }
            return if (response.status.value == HttpStatusCode.OK.value) {
                val authorizationData: Authorization = response.body()
                settingsPreference.xRequestID = null
                LoginResult(authorization = authorizationData)
            } else {
                println("Login unable to get token from login response code " + response.status.value)
                val loginErrorData: LoginError = response.body()
                LoginResult(error = loginErrorData)
            }
        } catch (e: Exception) {
            println("PlatformApi exception " + e.cause)
        }
        return null
    }

    // Fetches a web cookie with the refresh token and returns it, or null on failure.
    suspend fun requestCookie(
        refreshTokenRequest: RefreshTokenRequest?
    ): String? {
        try {
            // A fresh authenticated client, so the request also carries the bearer token from
            // BearerTokenLoader and may trigger a refresh on 401.
            val myClient = getKtorHttpClientInstance()
            // The interceptor must be registered before the post below, because it runs in the
            // Before phase of every request this client sends. It sets the body to JSON built from
            // userPreference.refreshToken. That replaces whatever body the request builder set,
            // including refreshTokenRequest.
            myClient.sendPipeline.intercept(HttpSendPipeline.Before) {
                try {
                    context.apply {
                        val refreshToken = userPreference.refreshToken
                        val reqBody =
                            Json.encodeToString(
                                RefreshTokenRequest.serializer(),
                                RefreshTokenRequest(refreshToken = refreshToken ?: "")
                            )
                        println("PlatformApi requestCookie success")
                        setBody(TextContent(reqBody, ContentType.Application.Json))
                    }
                } catch (e: Exception) {
                    println("PlatformApi requestCookie exception ${e.cause}")
                }
            }

            val base = coreConfig.variant.apiConfig.urlsConfig?.apiUrl
            val endpoint = "${base}/api/web-cookie"

            // Posts to /api/web-cookie and parses the reply as CookieResponse. A non-2xx reply
            // whose body does not match also ends in the catch and returns null.
            val response = myClient.post(endpoint) {
                headers {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                }
                contentType(ContentType.Application.Json)
                setBody(refreshTokenRequest)
            }.body<CookieResponse>()

            println("PlatformApi cookie ${response.cookie}")
            return response.cookie
        } catch (e: Exception) {
            println("PlatformApi exception ${e.cause}")
            return null
        }
    }

    /**
     * Invalidates the given tokens, returns whether the call succeeded
     */
    suspend fun invalidateToken(
        data: RefreshTokenRequest?
    ): Boolean {
        // Returns true for any 2xx status and false for any other status or exception. Only the
        // status is read, never the response body.
        return try {
            val apiUrl: String? = coreConfig.variant.apiConfig.urlsConfig?.apiUrl
            val apiUri = "/api/token/invalidate"
            val url = "$apiUrl$apiUri"

            // Uses a fresh authenticated client with refresh enabled. A 401 here may therefore run
            // a token refresh before the invalidate call is retried.
            val httpResponse: HttpResponse = getKtorHttpClientInstance().post {
                method = HttpMethod.Post
                this.url(url)
                headers {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                }
                contentType(ContentType.Application.Json)
                setBody(data)
            }
            println("Invalidate token response code ${httpResponse.status.value}")
            return httpResponse.status.isSuccess()
        } catch (e: Exception) {
            println("Invalidate token exception ${e.cause}")
            false
        }
    }

    /**
     * Tries to refresh the access & refresh tokens, returns request result
     *
     * @param data token details sent to client during login / registration
     * encoded in json format within the body
     */
    internal suspend fun refreshToken(
        data: RefreshTokenRequest?
    ): HttpResponse {
        // Has no try/catch: network and serialization exceptions propagate to the caller. The raw
        // HttpResponse is returned, so the caller reads the status and body itself.
        val apiUrl: String? = coreConfig.variant.apiConfig.urlsConfig?.apiUrl
        val apiUri = "/api/token/refresh"
        val url = "$apiUrl$apiUri"

        // Passing false keeps the bearer plugin from calling networkCoreHandler.refreshTokens when
        // this very request gets a 401.
        return getKtorHttpClientInstance(false).post {
            method = HttpMethod.Post
            this.url(url)
            headers {
                header(HttpHeaders.Accept, ContentType.Application.Json)
            }
            contentType(ContentType.Application.Json)
            setBody(data)
        }
    }

    /**
     * Sends requests to the host taken from the variant's API URL and maps each outcome to a
     * NetworkResult.
     */
    // Requests the platform categories and maps HTTP status and failures to NetworkResult values.
    suspend fun getPlatformCategories(): NetworkResult<List<PlatformCategoryDTO>, NetworkError> {
        // Uses the authenticated client, so the categories request carries the bearer token and
        // can refresh it on 401.
        val client = getKtorHttpClientInstance()
        val resource = Api.Platform.Categories()
        val method = HttpMethod.Get
        val response: HttpResponse = try {
            when (method) {
                // The request block overrides the host from defaultRequest with the same
                // scheme-stripped apiUrl, and it forces HTTPS on the resource URL.
                HttpMethod.Get -> client.get(resource) {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    // The API URL is configured with a scheme; the request always uses HTTPS.
                    host = (coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: "")
                        .removePrefix("http://")
                        .removePrefix("https://")
                    url.protocol = URLProtocol.HTTPS
                }

                HttpMethod.Post -> client.post(resource) {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    host = (coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: "")
                        .removePrefix("http://")
                        .removePrefix("https://")
                    url.protocol = URLProtocol.HTTPS
                }

                else -> throw IllegalArgumentException(
                    "HTTP method $method not supported by this generic function for resources."
                )
            }
        } catch (e: UnresolvedAddressException) {
            // Failures before a response arrives map as in the other calls. An unresolvable host
            // and any generic exception both give NO_INTERNET, and only a SerializationException
            // gives SERIALIZATION.
            Napier.e { "Unresolved address: $e" }
            return NetworkResult.Error(error = NetworkError.NO_INTERNET)
        } catch (e: SerializationException) {
            Napier.e { "Request serialization failed: $e" }
            return NetworkResult.Error(error = NetworkError.SERIALIZATION)
        } catch (e: Exception) {
            Napier.e { "Request failed: $e" }
            return NetworkResult.Error(error = NetworkError.NO_INTERNET)
        }

        // Each branch returns directly. A 200 with a body that is not a JSON list of
        // PlatformCategoryDTO gives SERIALIZATION. A 404 is logged and gives UNKNOWN.
        when (response.status.value) {
            in 200..299 -> {
                return try {
                    NetworkResult.Success(data = response.body<List<PlatformCategoryDTO>>())
                } catch (e: SerializationException) {
                    Napier.e { "Response serialization failed: $e" }
                    NetworkResult.Error(error = NetworkError.SERIALIZATION)
                } catch (e: Exception) {
                    Napier.e { "Reading response failed: $e" }
                    NetworkResult.Error(error = NetworkError.UNKNOWN)
                }
            }

            401 -> {
                return NetworkResult.Error(error = NetworkError.UNAUTHORIZED)
            }

            409 -> {
                return NetworkResult.Error(error = NetworkError.CONFLICT)
            }

            408 -> {
                return NetworkResult.Error(error = NetworkError.REQUEST_TIMEOUT)
            }

            413 -> {
                return NetworkResult.Error(error = NetworkError.PAYLOAD_TOO_LARGE)
            }

            in 500..599 -> {
                return NetworkResult.Error(error = NetworkError.SERVER_ERROR)
            }

            else -> {
                Napier.e { "Unexpected response status: ${response.status}" }
                return NetworkResult.Error(error = NetworkError.UNKNOWN)
            }
        }
    }

    // Method to send the cookie to the API
    suspend fun acceptConsent(
        cookieToConsent: String? = null
    ): Boolean {
        // An explicit cookie argument wins over the stored one.
        val cookie = cookieToConsent ?: userPreference.cookie
        try {
            // Posts to the root of the stored platform's address. With no stored platform data,
            // the interpolation produces the text "null" followed by "/".
            val url = "${userPreference.platformData?.urlWithProtocol}/"
            // submitForm sends a POST with a form-url-encoded body, here the single field
            // disclaimerAccept=1. The 2 passed to ParametersBuilder is only an initial capacity.
            val consentResponse = unauthorizedKtorHttpClient.submitForm(
                url = url,
                formParameters = ParametersBuilder(2).apply {
                    append("disclaimerAccept", "1")
                }.build()
            ) {
                headers {
                    header("cookie", cookie)
                }
            }

            // A redirect after submitting the disclaimer also counts as accepted
            if (consentResponse.status.isSuccess() || consentResponse.status == HttpStatusCode.Found) {
                // Returns true for 2xx or an unfollowed 302. Other statuses and exceptions reach
                // the final false.
                return true
            }
        } catch (e: Exception) {
            println("acceptConsent exception ${e.cause}")
        }
        return false
    }

    /**
     * Sends a GET or POST request for the resource [endpoint] and maps the outcome onto a [NetworkResult].
     *
     * Connectivity, serialization and other failures, as well as non-2xx status codes,
     * are returned as [NetworkResult.Error] with the matching [NetworkError].
     *
     * @param method HTTP method to use; only GET and POST are supported.
     * @param endpoint Typed resource descriptor the request URL is built from.
     * @param bodyPayload Body sent with a POST request.
     * @return [NetworkResult.Success] with the deserialized body of type [T] or [NetworkResult.Error] if the request
     * fails or returns a non-2xx status code.
     */
    private suspend inline fun <reified R : Any, reified T : Any> request(
        method: HttpMethod,
        endpoint: R,
        bodyPayload: Any? = null,
    ): NetworkResult<T, NetworkError> {
        // Shared helper for resource calls on the unauthorized client. R is the typed resource and
        // T is the expected response type, both reified so Ktor can resolve the URL and the body
        // type at the call site. Every failure is caught and mapped, so callers get a
        // NetworkResult rather than an exception.
        try {
            val response = when (method) {
                // GET request executed on the unauthorized client.
                HttpMethod.Get -> {
                    unauthorizedKtorHttpClient.get(endpoint) {
                        headers {
                            append(HttpHeaders.Accept, ContentType.Application.Json.toString())
                            contentType(ContentType.Application.Json)
                        }

                        // The resource only carries the path, so host and protocol are taken from the API config
                        url {
                            host = coreConfig.variant.apiConfig.urlsConfig?.apiUrl?.removePrefix("http://")
                                ?.removePrefix("https://") ?: ""
                            protocol = URLProtocol.HTTPS
                        }
                    }
                }
                // POST request executed on the unauthorized client.
                HttpMethod.Post -> {
                    unauthorizedKtorHttpClient.post(endpoint) {
                        this.method = HttpMethod.Post
                        // A null bodyPayload leaves the POST without a body. requestTeaserBrands
                        // always passes a PlatformUrlRequest.
                        if (bodyPayload != null) {
                            if (bodyPayload is OutgoingContent) {
                                setBody(bodyPayload)
                            } else {
                                setBody(bodyPayload)
                            }
                        }

                        headers {
                            append(HttpHeaders.Accept, ContentType.Application.Json.toString())
                            contentType(ContentType.Application.Json)
                        }

                        // The resource only carries the path, so host and protocol are taken from the API config
                        url {
                            host = coreConfig.variant.apiConfig.urlsConfig?.apiUrl?.removePrefix("http://")
                                ?.removePrefix("https://") ?: ""
                            protocol = URLProtocol.HTTPS
                        }
                    }
                }
                // Other methods are rejected
                else -> {
                    throw IllegalArgumentException("HTTP method $method not supported by this generic function for resources.")
                }
            }

            // The 2xx body is parsed inside its own try, so a malformed reply gives SERIALIZATION
            // or UNKNOWN. Errors from the send itself are handled by the outer catches.
            return when (response.status.value) {
                in 200..299 -> try {
                    NetworkResult.Success(response.body<T>())
                } catch (e: SerializationException) {
                    Napier.e { "SerializationException: ${e.stackTraceToString()}" }
                    NetworkResult.Error(NetworkError.SERIALIZATION)
                } catch (e: Exception) {
                    Napier.e { "Exception: ${e.stackTraceToString()}" }
                    NetworkResult.Error(NetworkError.UNKNOWN)
                }
                401 -> NetworkResult.Error(NetworkError.UNAUTHORIZED)
                408 -> NetworkResult.Error(NetworkError.REQUEST_TIMEOUT)
                409 -> NetworkResult.Error(NetworkError.CONFLICT)
                413 -> NetworkResult.Error(NetworkError.PAYLOAD_TOO_LARGE)
                in 500..599 -> NetworkResult.Error(NetworkError.SERVER_ERROR)
                else -> {
                    Napier.e { "Unknown Status Code=${response.status.value}" }
                    NetworkResult.Error(NetworkError.UNKNOWN)
                }
            }
        } catch (e: UnresolvedAddressException) {
            // The outer catches cover only the send. Each one logs the full stack trace through
            // Napier before mapping to NO_INTERNET or SERIALIZATION.
            Napier.e { "UnresolvedAddressException: ${e.stackTraceToString()}" }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
        } catch (e: SerializationException) {
            Napier.e { "SerializationException: ${e.stackTraceToString()}" }
            return NetworkResult.Error(NetworkError.SERIALIZATION)
        } catch (e: Exception) {
            Napier.e { "Exception: ${e.stackTraceToString()}" }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
        }
    }

    /**
     * Posts the stored platform's url to the TeaserBrands resource through request. An empty
     * string is sent when no platform is stored.
     */
    suspend fun requestTeaserBrands(): NetworkResult<List<BrandDTO>, NetworkError> =
        request(
            method = HttpMethod.Post,
            endpoint = Api.Platform.TeaserBrands(),
            bodyPayload = PlatformUrlRequest(userPreference.platformData?.url ?: ""),
        )

    /**
     * Failures from the request or the response are returned as NetworkResult.Error rather than
     * propagated to the caller.
     */
    // Requests the design of the stored platform and maps the outcome to a NetworkResult.
    suspend fun requestPlatformDesign(): NetworkResult<PlatformDesignDTO, NetworkError> {
        // The body holds the stored platform url, or an empty string when platformData or its url
        // is null.
        val body: Any = PlatformUrlRequest(platformUrl = "${userPreference.platformData?.url ?: ""}")

        val httpClient = unauthorizedKtorHttpClient
        val resourceInstance = Api.Platform.Design()
        // The verb is fixed to POST, so the if below takes the preparePost branch.
        val httpVerb = HttpMethod.Post

        val response: HttpResponse = try {
            if (httpVerb == HttpMethod.Get) {
                httpClient.prepareGet(resourceInstance) {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    contentType(ContentType.Application.Json)
                    // Only the host part of the API URL is used; the scheme is always HTTPS
                    host = (coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: "")
                        .removePrefix("http://")
                        .removePrefix("https://")
                    url.protocol = URLProtocol.HTTPS
                }
                    .execute()
            } else if (httpVerb == HttpMethod.Post) {
                // preparePost only builds the statement. execute() sends it inside the try, so
                // connection errors map to NO_INTERNET.
                httpClient.preparePost(resourceInstance) {
                    setBody(body)
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    contentType(ContentType.Application.Json)
                    // Only the host part of the API URL is used; the scheme is always HTTPS
                    host = (coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: "")
                        .removePrefix("http://")
                        .removePrefix("https://")
                    url.protocol = URLProtocol.HTTPS
                }
                    .execute()
            } else {
                throw IllegalArgumentException("HTTP method $httpVerb not supported by this generic function for resources.")
            }
        } catch (e: UnresolvedAddressException) {
            Napier.e { "Network request failed. Host not found or unresolvable: ${e.message}" }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
        } catch (e: SerializationException) {
            Napier.e { "Serialization failed during the resource call. Actual: $e" }
            return NetworkResult.Error(NetworkError.SERIALIZATION)
        } catch (e: Exception) {
            Napier.e { "Network request failed with an unexpected error: ${e.message}" }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
        }

        val statusCode = response.status.value

        // Non-2xx statuses return here, before the body is read. A 409 gives CONFLICT and a 502
        // gives SERVER_ERROR.
        if (statusCode !in 200..299) {
            return when (statusCode) {
                401 -> NetworkResult.Error(NetworkError.UNAUTHORIZED)
                408 -> NetworkResult.Error(NetworkError.REQUEST_TIMEOUT)
                409 -> NetworkResult.Error(NetworkError.CONFLICT)
                413 -> NetworkResult.Error(NetworkError.PAYLOAD_TOO_LARGE)
                in 500..599 -> NetworkResult.Error(NetworkError.SERVER_ERROR)
                else -> {
                    Napier.e { "Request failed with status ${response.status}" }

                    NetworkResult.Error(NetworkError.UNKNOWN)
                }
            }
        }

        // Only 2xx responses get here. The body must parse as PlatformDesignDTO, or the result is
        // SERIALIZATION or UNKNOWN.
        return try {
            val result = response.body<PlatformDesignDTO>()
            NetworkResult.Success(result)
        } catch (e: SerializationException) {
            Napier.e { "Failed to deserialize response. Expected type ${PlatformDesignDTO::class.simpleName}. Actual error message: $e" }
            NetworkResult.Error(NetworkError.SERIALIZATION)
        } catch (e: Exception) {
            Napier.e { "An unexpected error occurred while processing the response: ${e.message}" }
            NetworkResult.Error(NetworkError.UNKNOWN)
        }
    }

    // Requests the platform texts over the network and maps the response to a NetworkResult.
    suspend fun requestPlatformTexts(): NetworkResult<Map<String, PlatformText>, NetworkError> {
        // The same pattern as requestPlatformDesign, for the Texts resource: a POST of the stored
        // platform url. A successful reply is a map from string keys to PlatformText.
        val resource = Api.Platform.Texts()
        val method = HttpMethod.Post
        val body = PlatformUrlRequest(
            platformUrl = userPreference.platformData?.url ?: ""
        )
        val response: HttpResponse
        try {
            response = if (method == HttpMethod.Get) {
                unauthorizedKtorHttpClient.prepareGet(resource) {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    contentType(ContentType.Application.Json)
                    host = (coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: "")
                        .removePrefix("http://")
                        .removePrefix("https://")
                    url.protocol = URLProtocol.HTTPS
                }.execute()
            } else if (method == HttpMethod.Post) {
                unauthorizedKtorHttpClient.preparePost(resource) {
                    // setBody<Any> serializes the body by its declared type Any, which leaves
                    // ContentNegotiation to choose the serializer from the runtime class.
                    setBody<Any>(body)
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    contentType(ContentType.Application.Json)
                    host = (coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: "")
                        .removePrefix("http://")
                        .removePrefix("https://")
                    url.protocol = URLProtocol.HTTPS
                }.execute()
            } else {
                throw IllegalArgumentException(
                    "HTTP method $method not supported by this generic function for resources."
                )
            }
        } catch (e: UnresolvedAddressException) {
            Napier.e { "Unresolved address: ${e.message}" }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
        } catch (e: SerializationException) {
            Napier.e { "Serialization error: ${e.message}" }
            return NetworkResult.Error(NetworkError.SERIALIZATION)
        } catch (e: Exception) {
            Napier.e { "Network error: ${e.message}" }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
        }

        // A 2xx reply whose JSON object values do not match PlatformText gives SERIALIZATION.
        // Other statuses map like the other resource calls.
        return when (response.status.value) {
            in 200..299 -> {
                try {
                    NetworkResult.Success(response.body<Map<String, PlatformText>>())
                } catch (e: SerializationException) {
                    Napier.e { "Serialization error: ${e.message}" }
                    NetworkResult.Error(NetworkError.SERIALIZATION)
                } catch (e: Exception) {
                    Napier.e { "Unknown error: ${e.message}" }
                    NetworkResult.Error(NetworkError.UNKNOWN)
                }
            }
            401 -> NetworkResult.Error(NetworkError.UNAUTHORIZED)
            409 -> NetworkResult.Error(NetworkError.CONFLICT)
            408 -> NetworkResult.Error(NetworkError.REQUEST_TIMEOUT)
            413 -> NetworkResult.Error(NetworkError.PAYLOAD_TOO_LARGE)
            in 500..599 -> NetworkResult.Error(NetworkError.SERVER_ERROR)
            else -> {
                Napier.e { "Unexpected status: ${response.status}" }
                NetworkResult.Error(NetworkError.UNKNOWN)
            }
        }
    }

    // Sends the platform info request with the unauthorized client, maps HTTP status codes and
    // network or serialization failures to NetworkError results, and logs the failures.
    suspend fun requestPlatformInfo(platformUrl: String): NetworkResult<PlatformInfo, NetworkError> {

        // Unlike the design and texts calls, the platform url comes from the argument, not from
        // userPreference. This allows a platform to be looked up before it is stored.
        val platformInfoQueryBody = PlatformUrlRequest(
            platformUrl = platformUrl
        )

        val response = try {
            unauthorizedKtorHttpClient.post(
                Api.Platform.Info()
            ){
                setBody<Any>(platformInfoQueryBody)

                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)

                val url = coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: ""
                host = url.removePrefix("http://").removePrefix("https://")
                // Only the scheme is changed inside url. The host was already set on the builder
                // just above.
                this.url {
                    protocol = URLProtocol.HTTPS
                }
            }
        } catch (e: UnresolvedAddressException) {
            Napier.e { "Resource API call failed due to no internet: $e" }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
        } catch (e: SerializationException) {
            Napier.e { "Resource API call failed due to serialization error: $e" }
            return NetworkResult.Error(NetworkError.SERIALIZATION)
        } catch (e: Exception) {
            Napier.e { "Resource API call failed due to no internet: $e" }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
        }

        return when (response.status.value) {
            in 200..299 -> {
                try {
                    // On success, the return leaves the function directly. The catch branches
                    // supply the value of the when instead.
                    return NetworkResult.Success(response.body<PlatformInfo>())
                } catch (e: SerializationException) {
                    Napier.e { "Resource API call failed due to serialization error: $e" }
                    NetworkResult.Error(NetworkError.SERIALIZATION)
                } catch (e: Exception) {
                    Napier.e { "Resource API call failed due to unknown error: $e" }
                    NetworkResult.Error(NetworkError.UNKNOWN)
                }
            }

            401 -> NetworkResult.Error(NetworkError.UNAUTHORIZED)
            409 -> NetworkResult.Error(NetworkError.CONFLICT)
            408 -> NetworkResult.Error(NetworkError.REQUEST_TIMEOUT)
            413 -> NetworkResult.Error(NetworkError.PAYLOAD_TOO_LARGE)
            in 500..599 -> NetworkResult.Error(NetworkError.SERVER_ERROR)
            else -> {
                Napier.e { "Resource API call failed due to unknown error: $response" }
                NetworkResult.Error(NetworkError.UNKNOWN)
            }
        }
    }

    // Sends a GET for the given resource and maps transport failures and HTTP status codes to errors.
    private suspend  inline fun<reified R : Any, reified T : Any> get(
        urlResource: R,
        ): NetworkResult<T, NetworkError> {
        // enableMockData must be exactly true to switch to the mocked client. Both false and null
        // use the unauthorized client.
        val client = if (settingsPreference.enableMockData == true) mockedKtorHttpClient else unauthorizedKtorHttpClient

        val response: HttpResponse
        // Inside with(client), the get call below resolves to the Resources extension on the
        // chosen client, not to this private get. The named resource argument and the request
        // block select that overload.
        with(client) {
          try {
           response = get(resource = urlResource) {
                header(HttpHeaders.Accept, ContentType.Application.Json)
                header("X-REQUESTED-WITH", coreConfig.variant.apiConfig.xRequestedWithValue)
                // Sets host and scheme on each request, since neither client has a defaultRequest.
                url.host = coreConfig.variant.apiConfig.urlsConfig?.apiUrl.orEmpty().removePrefix("http://").removePrefix("https://")
                url.protocol = URLProtocol.HTTPS
              }
          } catch (e: UnresolvedAddressException) {
            Napier.e { e.message.orEmpty() }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
          } catch (e: SerializationException) {
            Napier.e { e.message.orEmpty() }
            return NetworkResult.Error(NetworkError.SERIALIZATION)
          } catch (e: Exception) {
            Napier.e { e.message.orEmpty() }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
          }
        }

        // The body is parsed only for 2xx. 401 gives UNAUTHORIZED. The nested when maps 409, 408,
        // 413 and 5xx as in the other calls, and any other status is logged and gives UNKNOWN.
        return response.let { result ->
          when(result.status.value) {
            in 200..299 -> {
              try {
                NetworkResult.Success(result.body<T>())
              } catch (e: SerializationException) {
                Napier.e { e.message.orEmpty() }
                NetworkResult.Error(NetworkError.SERIALIZATION)
              } catch (e: Exception) {
                Napier.e { e.message.orEmpty() }
                NetworkResult.Error(NetworkError.UNKNOWN)
              }
            }
            401 -> {
              NetworkResult.Error(NetworkError.UNAUTHORIZED)
            }
            else -> {
              when (result.status.value) {
                409 -> {
                  NetworkResult.Error(NetworkError.CONFLICT)
                }

                408 -> {
                  NetworkResult.Error(NetworkError.REQUEST_TIMEOUT)
                }

                413 -> {
                  NetworkResult.Error(NetworkError.PAYLOAD_TOO_LARGE)
                }

                in 500..599 -> {
                  NetworkResult.Error(NetworkError.SERVER_ERROR)
                }

                else -> {
                  Napier.e { "Unexpected status: ${result.status.value}" }
                  NetworkResult.Error(NetworkError.UNKNOWN)
                }
              }
            }
          }
        }
      }

    suspend fun getAppInfo(): NetworkResult<AppInfoResponse, NetworkError> {
        // Both type arguments are given explicitly. That fixes the resource type as Api.App.Info
        // and the response body as AppInfoResponse for the reified get.
        return get<Api.App.Info, AppInfoResponse>(
          urlResource = Api.App.Info(),
        )
      }
}
