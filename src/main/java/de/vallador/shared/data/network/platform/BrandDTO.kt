/*
 * A brand as the platform API returns it; all four fields are required.
 */
package de.vallador.shared.data.network.platform

import kotlinx.serialization.Serializable

@Serializable
data class BrandDTO(
    val id: String,
    val label: String,
    val locale: String,
    val publicLogoUrl: String,
)
