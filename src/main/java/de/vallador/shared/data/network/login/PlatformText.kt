package de.vallador.shared.data.network.login

import kotlinx.serialization.Serializable

/**
 * Texts of a platform in one language; every text may be absent.
 */
@Serializable
data class PlatformText(
    val startpage: String? = null,
    val cbg3MobileHeadline: String? = null,
    val cbg3MobileSubline1: String? = null,
    val cbg3MobileSubline2: String? = null,
)
