package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.platform.BrandDTO
import de.vallador.shared.data.network.platform.PlatformUrlRequest
import de.vallador.shared.data.network.util.NetworkError
import de.vallador.shared.data.network.util.NetworkResult
import de.vallador.shared.data.preferences.user.UserPreference
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.SerializationException

/**
 * Issues resource-typed requests for platform data on the unauthorized client, so no request here
 * sends user credentials. Every outcome is returned as a NetworkResult, and exceptions thrown
 * during a request are not rethrown.
 */
class PlatformApi(
    private val userPreference: UserPreference,
    private val coreConfig: CoreConfig,
    private val unauthorizedKtorHttpClient: HttpClient,
) {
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
                    // This throw happens inside the try, so the outer catch turns it into an error
                    // result instead of letting it reach the caller.
                    throw IllegalArgumentException("HTTP method $method not supported by this generic function for resources.")
                }
            }

            // Only 2xx responses have their body read. For example, 503 maps to SERVER_ERROR and
            // 404 falls through to UNKNOWN.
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
     * The request body carries the platform URL stored in the user preferences.
     */
    suspend fun requestTeaserBrands(): NetworkResult<List<BrandDTO>, NetworkError> =
        request(
            method = HttpMethod.Post,
            endpoint = Api.Platform.TeaserBrands(),
            bodyPayload = PlatformUrlRequest(userPreference.platformData?.url ?: ""),
        )
}
