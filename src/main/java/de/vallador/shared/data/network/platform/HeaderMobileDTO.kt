package de.vallador.shared.data.network.platform

import kotlinx.serialization.Serializable

/**
 * Data Transfer Object for Header Mobile configuration.
 */
@Serializable
data class HeaderMobileDTO(
    /**
     * Asset identifier for the logo image.
     */
    val logoAsset: String? = null,
    /**
     * Asset identifier for the background image.
     */
    val backgroundAsset: String? = null,
    /**
     * Background Color.
     */
    val backgroundColor: String? = null,
)
