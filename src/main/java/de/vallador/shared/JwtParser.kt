/*
 * Reads the claims from a JWT's payload without checking the signature; a malformed token gives
 * null instead of an exception.
 */
package de.vallador.shared

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json

class JwtParser {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Decodes the payload (middle part) of a JWT; null when the token is not a readable JWT.
     */
    fun getPayload(token: String): JwtTokenData? {
        val payload = token.split(".").getOrNull(1) ?: return null
        return try {
            // JWT segments are base64url, usually without '=' padding, so padding is accepted but
            // not required.
            val decoded = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(payload)
            json.decodeFromString(JwtTokenData.serializer(), decoded.decodeToString())
        } catch (e: Exception) {
            null
        }
    }
}
