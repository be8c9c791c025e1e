/*
 * Serializable login error; a missing legacy key decodes to its null default.
 */
package de.vallador.shared.data.network.login

import kotlinx.serialization.Serializable

@Serializable
data class LoginError(
    val error: String,
    val legacy: LegacyError? = null,
)
