/*
 * Serializable pairing of a platform id with its design data.
 */
package de.vallador.shared.data.network.platform

import kotlinx.serialization.Serializable

@Serializable
data class PlatformDesignDTO(
    val id: Int,
    val design: DesignDTO,
)
