/*
 * Serializable SAML login request body whose properties are written under the JSON keys uid, hash
 * and platform_url.
 */
package de.vallador.shared.data.network.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequestSaml(
    @SerialName("uid") val uid: String,
    @SerialName("hash") val hash: String,
    @SerialName("platform_url") val platformUrl: String,
)
