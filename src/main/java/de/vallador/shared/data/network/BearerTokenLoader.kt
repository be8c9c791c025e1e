package de.vallador.shared.data.network

import io.ktor.client.plugins.auth.providers.BearerTokens

internal class BearerTokenLoader(private val api: PlatformApi) {

    /**
     * Supplies tokens to Ktor bearer auth. Throwing means no request goes out without a login
     * token; a missing refresh token becomes "".
     */
    suspend operator fun invoke(): BearerTokens {
        val userLoginToken = api.userPreference.loginToken

        // If the token is null or blank, log it and fail the call.
        if (userLoginToken.isNullOrBlank()) {
            println("Bearer token is empty, skipping API call.")
            throw IllegalStateException("Bearer token is missing, cannot make the API call.")
        }

        // Proceed with the token if it's valid
        return BearerTokens(userLoginToken, api.userPreference.refreshToken ?: "")
    }
}
