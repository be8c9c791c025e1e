package de.vallador.shared.data.network.platform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request model carrying the platform URL.
 */
@Serializable
data class PlatformUrlRequest(
    @SerialName("platform_url")
    val platformUrl: String,
)
