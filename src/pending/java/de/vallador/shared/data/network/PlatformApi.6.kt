package de.vallador.shared.data.network

import de.vallador.shared.config.CoreConfig
import de.vallador.shared.data.network.login.RefreshTokenRequest
import io.ktor.client.request.headers
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class PlatformApi(
    private val coreConfig: CoreConfig,
) {

    /**
     * Invalidates the given tokens, returns whether the call succeeded
     */
    suspend fun invalidateToken(
        data: RefreshTokenRequest?
    ): Boolean {
        // Any exception from resolving the URL or sending the request becomes false, so callers
        // never see an exception from this method.
        return try {
            val apiUrl: String? = coreConfig.variant.apiConfig.urlsConfig?.apiUrl
            val apiUri = "/api/token/invalidate"
            // The path is appended as is, so a trailing slash on apiUrl would produce a double
            // slash.
            val url = "$apiUrl$apiUri"

            val httpResponse: HttpResponse = getKtorHttpClientInstance().post {
                method = HttpMethod.Post
                this.url(url)
                headers {
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                }
                contentType(ContentType.Application.Json)
                setBody(data)
            }
            println("Invalidate token response code ${httpResponse.status.value}")
            // Only a 2xx status counts as success; other statuses return false without throwing.
            return httpResponse.status.isSuccess()
        } catch (e: Exception) {
            println("Invalidate token exception ${e.cause}")
            false
        }
    }

    /**
     * Tries to refresh the access & refresh tokens, returns request result
     *
     * @param data token details sent to client during login / registration
     * encoded in json format within the body
     */
    private suspend fun refreshToken(
        data: RefreshTokenRequest?
    ): HttpResponse {
        val apiUrl: String? = coreConfig.variant.apiConfig.urlsConfig?.apiUrl
        val apiUri = "/api/token/refresh"
        val url = "$apiUrl$apiUri"

        // Unlike invalidateToken, this passes false to the client factory and catches nothing, so
        // request failures reach the caller, who also gets the raw response.
        return getKtorHttpClientInstance(false).post {
            method = HttpMethod.Post
            this.url(url)
            headers {
                header(HttpHeaders.Accept, ContentType.Application.Json)
            }
            contentType(ContentType.Application.Json)
            setBody(data)
        }
    }

}
