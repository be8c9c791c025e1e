package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.login.AppInfoResponse
import de.vallador.shared.data.network.util.NetworkError
import de.vallador.shared.data.network.util.NetworkResult
import de.vallador.shared.data.preferences.settings.SettingsPreference
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.resources.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.URLProtocol
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.SerializationException

class PlatformApi(
    val coreConfig: CoreConfig,
    private val settingsPreference: SettingsPreference,
    private val unauthorizedKtorHttpClient: HttpClient,
    private val mockedKtorHttpClient: HttpClient,
) {
    // Sends a GET for the given resource and maps transport failures and HTTP status codes to errors.
    private suspend  inline fun<reified R : Any, reified T : Any> get(
        urlResource: R,
        ): NetworkResult<T, NetworkError> {
        // Anything but true, including null, selects the unauthorized client rather than the mock
        // one.
        val client = if (settingsPreference.getEnableMockData() == true) mockedKtorHttpClient else unauthorizedKtorHttpClient

        // Every catch branch below returns, so the val is always assigned once the try block
        // completes.
        val response: HttpResponse
        with(client) {
          try {
           response = get(resource = urlResource) {
                header(HttpHeaders.Accept, ContentType.Application.Json)
                header("X-REQUESTED-WITH", coreConfig.variant.apiConfig.xRequestedWithValue)
                // Only the host is taken from apiUrl; the scheme is dropped because the protocol
                // is forced to HTTPS on the next line.
                url.host = coreConfig.variant.apiConfig.urlsConfig?.apiUrl.orEmpty().removePrefix("http://").removePrefix("https://")
                url.protocol = URLProtocol.HTTPS
              }
          } catch (e: UnresolvedAddressException) {
            Napier.e { e.message.orEmpty() }
            // Exceptions thrown while sending are mapped before any status check, so these errors
            // never carry an HTTP status.
            return NetworkResult.Error(NetworkError.NO_INTERNET)
          } catch (e: SerializationException) {
            Napier.e { e.message.orEmpty() }
            return NetworkResult.Error(NetworkError.SERIALIZATION)
          } catch (e: Exception) {
            Napier.e { e.message.orEmpty() }
            return NetworkResult.Error(NetworkError.NO_INTERNET)
          }
        }

        return response.let { result ->
          when(result.status.value) {
            in 200..299 -> {
              // The body is only decoded for 2xx responses; decoding failures become
              // SERIALIZATION, anything else UNKNOWN.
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
            // 401 is checked on its own; every other non-2xx status falls through to the inner
            // mapping.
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
                  // Statuses not mapped above, including 1xx and 3xx, are logged and reported as
                  // UNKNOWN.
                  Napier.e { "Unexpected status: ${result.status.value}" }
                  NetworkResult.Error(NetworkError.UNKNOWN)
                }
              }
            }
          }
        }
      }

    suspend fun getAppInfo(): NetworkResult<AppInfoResponse, NetworkError> {
        return get<Api.App.Info, AppInfoResponse>(
          urlResource = Api.App.Info(),
        )
      }

}
