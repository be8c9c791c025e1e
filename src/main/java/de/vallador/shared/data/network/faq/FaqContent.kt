/*
 * Serializable recursive tree node: each node carries a type string, optional text value and
 * optional child nodes.
 */
package de.vallador.shared.data.network.faq

import kotlinx.serialization.Serializable

@Serializable
data class FaqContent(
    val nodeType: String,
    val value: String? = null,
    val content: List<FaqContent>? = null
)
