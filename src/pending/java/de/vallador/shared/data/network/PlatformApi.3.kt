package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.login.Authorization
import de.vallador.shared.data.network.login.LoginError
import de.vallador.shared.data.network.login.LoginRequest
import de.vallador.shared.data.network.login.LoginResult
import de.vallador.shared.data.network.login.PlatformData
import de.vallador.shared.data.preferences.settings.SettingsPreference
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

// Network calls of the platform API: checking for a login redirect and logging in,
// reading back the authorization or the login error.
// Failures are logged and turn into a false or null result instead of being thrown.
class PlatformApi(
    private val coreConfig: CoreConfig,
    private val unauthorizedKtorHttpClient: HttpClient,
    private val settingsPreference: SettingsPreference,
) {

    /**
     * True only for a 302 Found answer. Any other status, or any exception, gives false.
     */
    suspend fun checkRedirect(platformData: PlatformData): Boolean {
        val result = try {
            val platformUrl = "${platformData.getUrlWithProtocol()}/login"
            println(platformUrl)
            unauthorizedKtorHttpClient.get(platformUrl) {
                header(HttpHeaders.Accept, ContentType.Application.Json)
                header("X-REQUESTED-WITH", coreConfig.variant.apiConfig.xRequestedWithValue)
            }.status == HttpStatusCode.Found
        } catch (e: Exception) {
            println("PlatformApi exception ${e.cause} checkRedirect = $platformData")
            false
        }

        return result
    }

    /**
     * Returns null only on an exception. An answer from the server always becomes a LoginResult
     * with either an authorization or a loginError.
     */
    suspend fun login(data: LoginRequest): LoginResult? {
        return try {
            val baseUrl = coreConfig.variant.apiConfig.urlsConfig?.apiUrl
            val response = unauthorizedKtorHttpClient
                .post("$baseUrl/api/login") {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    header(HttpHeaders.XRequestId, settingsPreference.getXRequestID())
                    contentType(ContentType.Application.Json)
                    setBody<LoginRequest>(data)
                }

            return if (response.status.value == HttpStatusCode.OK.value) {
                val authorization = response.body<Authorization>()
                // The request ID is cleared only after a 200, so after a rejected login the next
                // attempt sends the same X-Request-ID.
                settingsPreference.setXRequestID(null)
                LoginResult(
                    authorization = authorization,
                )
            } else {
                println("Login unable to get token from login response code ${response.status.value}")
                // Any status other than 200 is read as a LoginError body; if that body cannot be
                // parsed, the exception makes the whole call return null.
                LoginResult(
                    loginError = response.body<LoginError>()
                )
            }
        } catch (e: Exception) {
            println("PlatformApi exception ${e.cause}")
            null
        }
    }
}
