/*
 * Logs every non-success response with its status, method and path. It delegates token refresh to
 * a TokenRefresher built on the PlatformApi from Koin, and logs the user out when refresh fails.
 */
package de.vallador.shared.data.network

import de.vallador.shared.data.repository.UserRepository
import io.github.aakira.napier.Napier
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.client.request.HttpRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Resolves its collaborators from Koin when first needed, since PlatformApi itself depends on
 * this handler.
 */
class NetworkCoreHandlerImpl : NetworkCoreHandler, KoinComponent {

    private val userRepository: UserRepository by lazy(UserRepositoryProvider(this, null, null))

    override suspend fun handleResponse(response: HttpResponse) {
        if (!response.status.isSuccess()) {
            val request: HttpRequest = response.call.request
            // Only the encoded path is logged, so query parameters never reach the log.
            Napier.w("HTTP ${response.status.value} for ${request.method.value} ${request.url.encodedPath}")
        }
    }

    /**
     * A new TokenRefresher is built for each refresh, with PlatformApi resolved from Koin at call
     * time rather than when the handler is constructed.
     */
    override suspend fun refreshTokens(params: RefreshTokensParams): BearerTokens? =
        TokenRefresher(shouldRefreshToken = true, api = get<PlatformApi>())(params)

    /**
     * The refresh token is no longer usable, so the user is logged out without invalidating it.
     */
    override suspend fun onRefreshTokenFailed() {
        userRepository.logoutAndExcludeInvalidatingRefreshToken()
    }
}
