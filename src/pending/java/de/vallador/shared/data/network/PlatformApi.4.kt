package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.login.Authorization
import de.vallador.shared.data.network.login.LoginError
import de.vallador.shared.data.network.login.LoginRequestSaml
import de.vallador.shared.data.network.login.LoginResult
import de.vallador.shared.data.preferences.settings.SettingsPreference
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class PlatformApi(
    private val coreConfig: CoreConfig,
    private val settingsPreference: SettingsPreference,
    private val unauthorizedKtorHttpClient: HttpClient,
) {

    suspend fun requestHomeUrlWithSelectedLang(url: String, cookie: String?): Boolean {
        // Without a cookie no request is sent and the result is false.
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
            // Network or parsing failures also report false rather than propagating.
            return false
        }
    }

    suspend fun loginSAML(data: LoginRequestSaml): LoginResult? {
        try {
            val baseUrl = coreConfig.variant.apiConfig.urlsConfig?.apiUrl
            val fullUrl = baseUrl + "/api/saml/login"
            val response: HttpResponse = unauthorizedKtorHttpClient.post(
                urlString = fullUrl
            ) {
                headers {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    header(HttpHeaders.XRequestId, settingsPreference.getXRequestID())
                }

                contentType(type = ContentType.Application.Json)

                setBody(body = data)
            }
            // Only an exact 200 is parsed as Authorization. Every other status, including other
            // 2xx codes, is read as a LoginError body.
            return if (response.status.value == HttpStatusCode.OK.value) {
                val authorizationData: Authorization = response.body()
                // The stored request id is cleared only after a 200, so failed or throwing
                // attempts keep it.
                settingsPreference.setXRequestID(null)
                LoginResult(data = authorizationData)
            } else {
                println("Login unable to get token from login response code " + response.status.value)
                val loginErrorData: LoginError = response.body()
                LoginResult(error = loginErrorData)
            }
        } catch (e: Exception) {
            println("PlatformApi exception " + e.cause)
        }
        // Null means the call or body parsing threw. This includes an error body that fails to
        // parse as LoginError, and differs from a LoginResult carrying an error.
        return null
    }

}
