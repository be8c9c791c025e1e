/*
 * Supplies new bearer tokens to Ktor's auth refresh step by sending the stored refresh token
 * through api.refreshToken and branching on the response status. On OK it decodes an Authorization
 * body and saves both tokens to api.userPreference before returning them. Every failure path calls
 * networkCoreHandler.onRefreshTokenFailed and returns null. Only statuses other than OK and
 * Unauthorized also clear the stored tokens. When shouldRefreshToken is false, no request is made.
 */
package de.vallador.shared.data.network

import de.vallador.shared.data.network.login.Authorization
import de.vallador.shared.data.network.login.RefreshTokenRequest
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.http.HttpStatusCode

internal class TokenRefresher(private val shouldRefreshToken: Boolean, private val api: PlatformApi) {

    suspend operator fun invoke(params: RefreshTokensParams): BearerTokens? {
        return if (shouldRefreshToken) {
            // A missing stored refresh token is still sent, as an empty string, rather than
            // skipping the request.
            val refreshToken = api.userPreference.refreshToken ?: ""

            val refreshTokenInfo = api.refreshToken(RefreshTokenRequest(refreshToken))
            when (refreshTokenInfo.status) {
                HttpStatusCode.OK -> {
                    try {
                        // If the body fails to decode, control goes to the catch below and the
                        // stored tokens stay unchanged.
                        val accessTokenInfo: Authorization = refreshTokenInfo.body()

                        api.userPreference.loginToken = accessTokenInfo.token
                        api.userPreference.refreshToken = accessTokenInfo.refreshToken

                        BearerTokens(
                            accessToken = accessTokenInfo.token,
                            refreshToken = accessTokenInfo.refreshToken
                        )
                    } catch (exp: Exception) {
                        println("PlatformApi refresh token exception ${exp.cause}")
                        api.networkCoreHandler.onRefreshTokenFailed()
                        null
                    }
                }

                HttpStatusCode.Unauthorized -> {
                    println("PlatformApi refresh token unauthorized")
                    api.networkCoreHandler.onRefreshTokenFailed()
                    null
                }

                else -> {
                    println("PlatformApi refresh token else")
                    api.userPreference.loginToken = null
                    api.userPreference.refreshToken = null
                    api.networkCoreHandler.onRefreshTokenFailed()
                    null
                }
            }
        } else {
            null
        }
    }
}
