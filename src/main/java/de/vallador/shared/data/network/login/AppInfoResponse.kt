/*
 * Decodes a JSON object whose "variant" and "startpage_action" string keys are both required,
 * since neither property has a default.
 */
package de.vallador.shared.data.network.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppInfoResponse(
    @SerialName("variant")
    val variant: String,
    @SerialName("startpage_action")
    val startpageAction: String,
)
