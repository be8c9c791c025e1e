package de.vallador.shared.ui.main

import kotlinx.serialization.Serializable

/**
 * Platform colours as #RRGGBB (named after the platform's colour ids) and the header logo.
 */
@Serializable
data class PlatformDesign(
    val nrCbg3_1: String? = null,
    val nrCbg3_2: String? = null,
    val nrCbg3_3: String? = null,
    val nrCbg3_4: String? = null,
    val headerMobileBackgroundColor: String? = null,
    val logoAsset: String? = null,
)
