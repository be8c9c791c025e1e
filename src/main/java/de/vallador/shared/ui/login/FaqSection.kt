/*
 * A titled group of FAQ entries, each held as a FaqContent.
 */
package de.vallador.shared.ui.login

import de.vallador.shared.data.network.faq.FaqContent

data class FaqSection(
    val title: String,
    val content: List<FaqContent>,
)
