/*
 * Decodes a category tree with kotlinx.serialization, where each node nests its child categories
 * as the same type.
 */
package de.vallador.shared.data.network.platform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and uri must be present; the other keys fall back to their defaults.
 */
@Serializable
data class PlatformCategoryDTO(
    val id: Int,
    val name: String? = null,
    @SerialName("name_tracking") val nameTracking: String? = null,
    @SerialName("sub_categories") val subCategories: List<PlatformCategoryDTO> = emptyList(),
    val uri: String,
    @SerialName("offers_count") val offersCount: Int = 0
)
