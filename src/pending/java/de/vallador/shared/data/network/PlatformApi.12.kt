package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.platform.PlatformInfo
import de.vallador.shared.data.network.platform.PlatformUrlRequest
import de.vallador.shared.data.network.util.NetworkError
import de.vallador.shared.data.network.util.NetworkResult
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.post
import io.ktor.client.request.header
import io.ktor.client.request.host
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.URLProtocol
import io.ktor.http.contentType
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.SerializationException

class PlatformApi(
    private val unauthorizedKtorHttpClient: HttpClient,
    private val coreConfig: CoreConfig
) {
    // Sends the platform info request with the unauthorized client, maps HTTP status codes and
    // network or serialization failures to NetworkError results, and logs the failures.
    suspend fun requestPlatformInfo(platformUrl: String): NetworkResult<PlatformInfo, NetworkError> {

        val platformInfoQueryBody = PlatformUrlRequest(
            platformUrl = platformUrl
        )

        // This try covers only sending the request. Failures while decoding a 2xx body are handled
        // in the status branch below.
        val response = try {
            unauthorizedKtorHttpClient.post(
                Api.Platform.Info()
            ){
                setBody<Any>(platformInfoQueryBody)

                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)

                val url = coreConfig.variant.apiConfig.urlsConfig?.apiUrl ?: ""
                host = url.removePrefix("http://").removePrefix("https://")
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

        // Only listed statuses map to specific errors. 3xx and other 4xx codes fall to UNKNOWN,
        // and only that branch logs. 401, 408, 409, 413 and 5xx return silently.
        return when (response.status.value) {
            in 200..299 -> {
                try {
                    // A 2xx status does not guarantee a decodable body. A decode failure still
                    // yields an Error, never a Success.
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
}
