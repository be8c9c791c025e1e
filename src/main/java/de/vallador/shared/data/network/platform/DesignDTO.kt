/*
 * Serializable platform design settings; css alone is optional, defaulting to null when absent
 * from the input.
 */
package de.vallador.shared.data.network.platform

import kotlinx.serialization.Serializable

@Serializable
data class DesignDTO(
    val css: String? = null,
    val headerAsset: String,
    val headerMobile: HeaderMobileDTO,
    val colors: PlatformColorsDTO
)
