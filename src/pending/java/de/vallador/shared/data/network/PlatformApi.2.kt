package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.network.util.NetworkError
import de.vallador.shared.data.network.util.NetworkResult
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.path
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.SerializationException

internal class PlatformApi(
    private val coreConfig: CoreConfig,
) {
    private val unauthorizedKtorHttpClient: HttpClient = unauthorizedKoin.get()

    /**
     * Searches for platforms matching the given [query].
     *
     * Uses the unauthenticated HTTP client.
     */
    suspend fun searchPlatform(query: String): NetworkResult<List<PlatformData>, NetworkError> {
        val statement = unauthorizedKtorHttpClient.prepareRequest {
            method = HttpMethod.Get
            url {
                protocol = URLProtocol.HTTPS
                // The configured API URL may carry a scheme; only the host part is used here
                host = (coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: "")
                    .removePrefix("http://")
                    .removePrefix("https://")
                path("api", "platform", "find")
                // Ktor encodes the value, so spaces or ampersands in the query stay inside the
                // term parameter.
                parameters.append(
                    name = "term",
                    value = query
                )
            }
            headers {
                append(HttpHeaders.Accept, ContentType.Application.Json.toString())
                append("X-REQUESTED-WITH", coreConfig.variant.apiConfig.xRequestedWithValue)
            }
        }

        val response = try {
            // Failures while sending or receiving, including host lookup, become error results
            // here instead of being thrown to the caller.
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

        val statusCode = response.status.value
        // Only a 2xx response has its body decoded. Every other status maps to an error without
        // reading the body, and 4xx codes other than 401, 408, 409 and 413 fall through to
        // UNKNOWN.
        return when (statusCode) {
            in 200..299 -> {
                try {
                    // A 2xx body that does not decode as a list of PlatformData yields
                    // SERIALIZATION. Any other failure while reading it yields UNKNOWN.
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
}
