package de.vallador.shared.data.network

import de.vallador.shared.KmmHttpFunctionsProvider
import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.preferences.settings.SettingsPreference
import de.vallador.shared.data.preferences.user.UserPreference
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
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
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class PlatformApi(
    internal val userPreference: UserPreference,
    internal val coreConfig: CoreConfig,
    internal val networkCoreHandler: NetworkCoreHandler,
    private val settingsPreference: SettingsPreference,
    private val kmmHttpFunctionsProvider: KmmHttpFunctionsProvider,
    private val engine: HttpClientEngine? = null,
) {

    /**
     * This client has no Auth plugin, so requests carry no bearer header.
     */
    private val unauthorizedKtorHttpClient = createClient {
        // Redirects are not followed, so 3xx responses reach the caller and the response observer.
        followRedirects = false
        install(ContentNegotiation) {
            json(
                Json {
                    prettyPrint = false
                    isLenient = true
                    // Unknown JSON fields are skipped instead of failing decoding.
                    ignoreUnknownKeys = true
                },
            )
        }
        install(UserAgent) {
            agent = kmmHttpFunctionsProvider.userAgent
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    println(message)
                }
            }
            level = LogLevel.ALL
        }
        install(Resources)
        install(ResponseObserver) {
            // Every response, whatever its status, is passed to networkCoreHandler.
            onResponse { response ->
                networkCoreHandler.handleResponse(response)
            }
        }
    }

    // Client that answers every request from the mock engine.
    private val mockedKtorHttpClient = HttpClient(createMockEngine()) {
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
            agent = kmmHttpFunctionsProvider.userAgent
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    println(message)
                }
            }
            level = LogLevel.ALL
        }
        install(Resources)
        install(ResponseObserver) {
            onResponse { response ->
                networkCoreHandler.handleResponse(response)
            }
        }
    }

    // Uses the injected engine when there is one, otherwise the platform default engine.
    private fun createClient(config: HttpClientConfig<*>.() -> Unit): HttpClient =
        engine?.let { HttpClient(it, config) } ?: HttpClient(config)

    /**
     * Builds a fresh client on every call, so token settings are fixed per client.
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
            // LogLevel.ALL logs headers, so the Authorization header is masked here to keep bearer
            // tokens out of the printed log.
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }
        install(UserAgent) {
            agent = kmmHttpFunctionsProvider.userAgent
        }
        install(Resources)
        defaultRequest {
            host = coreConfig.variant.apiConfig.urlsConfig?.apiUrl.orEmpty()
                .removePrefix("http://").removePrefix("https://")
        }

        install(Auth) {
            bearer {
                loadTokens {
                    // With no stored access token this yields null and no bearer header is sent; a
                    // missing refresh token becomes an empty string.
                    userPreference.accessToken?.let { accessToken ->
                        BearerTokens(accessToken, userPreference.refreshToken.orEmpty())
                    }
                }
                refreshTokens {
                    // When shouldRefreshToken is false this returns null, so Ktor does not retry
                    // after a 401 and the response reaches the caller unchanged.
                    if (shouldRefreshToken) networkCoreHandler.refreshTokens(this) else null
                }
            }
        }
        install(ResponseObserver) {
            onResponse { response ->
                networkCoreHandler.handleResponse(response)
            }
        }
    }

}
