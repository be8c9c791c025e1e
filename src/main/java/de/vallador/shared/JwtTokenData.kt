/*
 * Carries a JWT's issued-at and expiry claims in seconds; either decodes to null when absent.
 */
package de.vallador.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JwtTokenData(

	@SerialName("iat")
	val creationTimestamptSecondsGMT: Long? = null,
	@SerialName("exp")
	val expirationTimestampSecondsGMT: Long? = null,
)
