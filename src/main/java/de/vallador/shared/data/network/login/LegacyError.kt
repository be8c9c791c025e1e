/*
 * Serializable reason and message pair, optionally nested inside LoginError's legacy field.
 */
package de.vallador.shared.data.network.login

import kotlinx.serialization.Serializable

@Serializable
data class LegacyError(
    val reason: String,
    val message: String,
)
