package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.login.CookieResponse
import de.vallador.shared.data.network.login.RefreshTokenRequest
import de.vallador.shared.data.preferences.user.UserPreference
import io.ktor.client.call.body
import io.ktor.client.request.HttpSendPipeline
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.Json

class PlatformApi(
    private val userPreference: UserPreference,
    private val coreConfig: CoreConfig,
) {

    // Fetches a web cookie with the refresh token and returns it, or null on failure.
    suspend fun requestCookie(
        refreshTokenRequest: RefreshTokenRequest?
    ): String? {
        try {
            val myClient = getKtorHttpClientInstance()
            // Runs before each send and replaces the request body with one built from the stored
            // refresh token, so the body set from the parameter below is overwritten.
            myClient.sendPipeline.intercept(HttpSendPipeline.Before) {
                try {
                    context.apply {
                        val refreshToken = userPreference.refreshToken
                        // With no stored token, the request still goes out with an empty
                        // refreshToken field.
                        val reqBody =
                            Json.encodeToString(
                                RefreshTokenRequest.serializer(),
                                RefreshTokenRequest(refreshToken = refreshToken ?: "")
                            )
                        println("PlatformApi requestCookie success")
                        setBody(TextContent(reqBody, ContentType.Application.Json))
                    }
                } catch (e: Exception) {
                    // A failure here is only logged, and the request is sent with the body set in
                    // the post block.
                    println("PlatformApi requestCookie exception ${e.cause}")
                }
            }

            val base = coreConfig.variant.apiConfig.urlsConfig?.apiUrl
            val endpoint = "${base}/api/web-cookie"

            val response = myClient.post(endpoint) {
                headers {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                }
                contentType(ContentType.Application.Json)
                setBody(refreshTokenRequest)
            }.body<CookieResponse>()

            println("PlatformApi cookie ${response.cookie}")
            return response.cookie
        } catch (e: Exception) {
            // Any failure, including a response that does not decode as CookieResponse, returns
            // null.
            println("PlatformApi exception ${e.cause}")
            return null
        }
    }
}
