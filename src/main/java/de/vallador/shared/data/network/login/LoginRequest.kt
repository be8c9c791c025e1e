/*
 * Serializable login credentials plus platform URL, language and password encoding.
 */
package de.vallador.shared.data.network.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    @SerialName("platform_url")
    val platformUrl: String,
    val language: String,
    @SerialName("pwd_encoding")
    val pwdEncoding: String,
)
