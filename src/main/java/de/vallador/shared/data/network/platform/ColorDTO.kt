/*
 * A color keyed by id; value may be missing from the JSON.
 */
package de.vallador.shared.data.network.platform

import kotlinx.serialization.Serializable

@Serializable
data class ColorDTO(
    val id: String,
    val value: String? = null,
)
