package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.login.PlatformText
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

class PlatformApi(
    private val userPreference: UserPreference,
    private val coreConfig: CoreConfig,
    private val unauthorizedKtorHttpClient: HttpClient
) {

    // Requests the platform texts over the network and maps the response to a NetworkResult.
    suspend fun requestPlatformTexts(): NetworkResult<Map<String, PlatformText>, NetworkError> {
        val resource = Api.Platform.Texts()
        val method = HttpMethod.Post
        // With no stored platform data, the request is still sent, with an empty platform URL.
        val body = PlatformUrlRequest(
            urlPlatform = userPreference.getPlatformData()?.url ?: ""
        )
        val response: HttpResponse
        try {
            response = if (method == HttpMethod.Get) {
                unauthorizedKtorHttpClient.prepareGet(resource) {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    contentType(ContentType.Application.Json)
                    // The host setter takes a bare host name, so any scheme prefix in the
                    // configured API URL is stripped first. Whatever scheme the config names is
                    // then replaced by the protocol set below.
                    host = (coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: "")
                        .removePrefix("http://")
                        .removePrefix("https://")
                    url.protocol = URLProtocol.HTTPS
                }.execute()
            } else if (method == HttpMethod.Post) {
                unauthorizedKtorHttpClient.preparePost(resource) {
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

        // Only 401, 408, 409 and 413 get their own errors. Every other non-2xx status below 500 is
        // logged and mapped to UNKNOWN.
        return when (response.status.value) {
            in 200..299 -> {
                // Decoding happens only for 2xx responses. A body that fails to parse returns
                // SERIALIZATION or UNKNOWN instead of throwing.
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
}
