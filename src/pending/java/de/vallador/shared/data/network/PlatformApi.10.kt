package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.platform.PlatformDesignDTO
import de.vallador.shared.data.network.platform.PlatformUrlRequest
import de.vallador.shared.data.network.util.NetworkError
import de.vallador.shared.data.network.util.NetworkResult
import de.vallador.shared.data.preferences.user.UserPreference
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.prepareGet
import io.ktor.client.plugins.resources.preparePost
import io.ktor.client.request.header
import io.ktor.client.request.host
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.contentType
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.SerializationException

/**
 * Failures from the request or the response are returned as NetworkResult.Error rather than
 * propagated to the caller.
 */
class PlatformApi(
    private val unauthorizedKtorHttpClient: HttpClient,
    private val userPreference: UserPreference,
    private val coreConfig: CoreConfig
) {
    // Requests the design of the stored platform and maps the outcome to a NetworkResult.
    suspend fun requestPlatformDesign(): NetworkResult<PlatformDesignDTO, NetworkError> {
        // With no stored platform data or no url, the request still goes out, carrying an empty
        // url.
        val body: Any = PlatformUrlRequest(url = "${userPreference.getPlatformData()?.url ?: ""}")

        val httpClient = unauthorizedKtorHttpClient
        val resourceInstance = Api.Platform.Design()
        // The verb is fixed to Post, so the POST branch below, which attaches the body, is the one
        // that runs.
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

        // Only 2xx responses reach body parsing. For example, 503 maps to SERVER_ERROR, while 404
        // falls through to UNKNOWN and is logged.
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

        // Parsing failures are returned, never thrown: a SerializationException gives
        // SERIALIZATION, and anything else gives UNKNOWN.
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
}
