/*
 * Contract the HTTP clients call into: inspect each response, supply new bearer tokens for ktor's
 * auth plugin, and react when refreshing fails.
 */
package de.vallador.shared.data.network

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.statement.HttpResponse

/**
 * Shared handling of the API clients' responses and of the bearer token refresh.
 */
interface NetworkCoreHandler {
    suspend fun handleResponse(response: HttpResponse)

    /**
     * Returning null tells ktor's bearer auth that no new tokens are available.
     */
    suspend fun refreshTokens(params: RefreshTokensParams): BearerTokens?

    suspend fun onRefreshTokenFailed()
}
