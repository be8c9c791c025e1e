/*
 * Decodes a JSON token pair; "token" and "refresh_token" must both be present, since neither
 * property has a default.
 */
package de.vallador.shared.data.network.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Authorization(
    @SerialName("token")
    val token: String,
    @SerialName("refresh_token")
    val refreshToken: String,
)
