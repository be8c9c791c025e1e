package de.vallador.shared.data.network.faq

import kotlinx.serialization.Serializable

/**
 * One FAQ entry: its title and its rich-text answer.
 */
@Serializable
data class FieldsContent(
    val title: String? = null,
    val content: FaqContent? = null,
)
