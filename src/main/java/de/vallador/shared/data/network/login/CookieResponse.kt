/*
 * Decodes the required string stored under the JSON key "Set-Cookie" into one property.
 */
package de.vallador.shared.data.network.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CookieResponse(
    @SerialName("Set-Cookie")
    val cookie: String,
)
