/*
 * Defines immutable models for the FAQ accordion. A section holds string resource ids rather than
 * text, so the composable resolves them in the current locale. Its content is a list of sealed
 * elements that callers handle exhaustively.
 */
package de.vallador.app.ui.login.faq.model

import androidx.annotation.StringRes

/**
 * One FAQ accordion section: its [key] (one of [SectionKey]), title, content and whether it is
 * folded away.
 */
data class FaqItemSection(
    val key: String,
    @StringRes val title: Int,
    val content: List<FaqContentElement>,
    val isCollapsed: Boolean = true,
)

/** A piece of a section's content: text, a link to another section, or a button. */
sealed interface FaqContentElement

/** Text with **bold** parts; [placeholder] fills the string's format arguments in order. */
data class MarkdownElement(
    @StringRes val markdownTextResId: Int,
    val placeholder: List<String> = emptyList(),
) : FaqContentElement

/** A button labelled [buttonTextResId] that runs [action]. */
data class ButtonElement(
    @StringRes val buttonTextResId: Int,
    val action: () -> Unit,
) : FaqContentElement

/**
 * These key strings are what links inside FAQ text use to point at another section.
 */
enum class SectionKey(val key: String) {
    SECTION_1("section_1"),
    SECTION_2("section_2"),
    SECTION_3("section_3"),
    SECTION_4("section_4"),
    SECTION_5("section_5"),
}
