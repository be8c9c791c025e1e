package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.platform.PlatformCategoryDTO
import de.vallador.shared.data.network.util.NetworkError
import de.vallador.shared.data.network.util.NetworkResult

import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.get
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.header
import io.ktor.client.request.host
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol

import java.nio.channels.UnresolvedAddressException

import kotlinx.serialization.SerializationException

/**
 * Sends requests to the host taken from the variant's API URL and maps each outcome to a
 * NetworkResult.
 */
class PlatformApi(private val coreConfig: CoreConfig) {

    // Requests the platform categories and maps HTTP status and failures to NetworkResult values.
    suspend fun getPlatformCategories(): NetworkResult<List<PlatformCategoryDTO>, NetworkError> {
        val client = getKtorHttpClientInstance()
        val resource = Api.Platform.Categories()
        val method = HttpMethod.Get
        val response: HttpResponse = try {
            when (method) {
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
            // A host that cannot be resolved is treated as having no connection.
            Napier.e { "Unresolved address: $e" }
            return NetworkResult.Error(error = NetworkError.NO_INTERNET)
        } catch (e: SerializationException) {
            Napier.e { "Request serialization failed: $e" }
            return NetworkResult.Error(error = NetworkError.SERIALIZATION)
        } catch (e: Exception) {
            Napier.e { "Request failed: $e" }
            return NetworkResult.Error(error = NetworkError.NO_INTERNET)
        }

        // Only 2xx decodes a body; 401, 408, 409, 413 and 5xx have their own errors, and every
        // other status (e.g. 404 or 302) is logged and becomes UNKNOWN.
        when (response.status.value) {
            in 200..299 -> {
                return try {
                    // The body is decoded separately from the request, so a malformed payload on a
                    // 2xx reports SERIALIZATION instead of NO_INTERNET.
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
}
