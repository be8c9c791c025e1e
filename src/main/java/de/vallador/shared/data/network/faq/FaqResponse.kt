/*
 * Serializable wrapper whose items list defaults to empty when the JSON omits it.
 */
package de.vallador.shared.data.network.faq

import kotlinx.serialization.Serializable

@Serializable
data class FaqResponse(
    val items: List<Fields> = emptyList(),
)
