/*
 * Decodes platform colors; only cta is required, and general defaults to empty.
 */
package de.vallador.shared.data.network.platform

import kotlinx.serialization.Serializable

@Serializable
data class PlatformColorsDTO(
    val general: List<ColorDTO> = emptyList(),
    val cta: String
)
