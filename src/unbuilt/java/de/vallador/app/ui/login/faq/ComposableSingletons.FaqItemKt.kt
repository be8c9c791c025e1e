package de.vallador.app.ui.login.faq

import androidx.compose.runtime.Composable
import de.vallador.app.R
import de.vallador.app.ui.login.faq.model.MarkdownElement

/**
 * Holds the FaqItem previews; both pass no-op callbacks.
 */
object `ComposableSingletons$FaqItemKt` {

  /**
   * Preview for the FaqItem composable expanded, with a single paragraph.
   */
  internal val `lambda$337713501`: @Composable () -> Unit =

    @Composable {
      // The title is a hard-coded literal, while the paragraph text comes from a string resource.
      FaqItem(
        title = "What is corporate benefits?",
        content = listOf(
          MarkdownElement(R.string.faq_section_1_content)
        ),
        isCollapsed = false,
        onSectionClicked = {},
        onLinkClicked = {}
      )
    }

  /**
   * Preview for the FaqItem composable collapsed, without paragraphs.
   */
  internal val `lambda$-1124953258`: @Composable () -> Unit =
   @Composable {
      // An empty paragraph list shows the item with no body content.
      FaqItem(
        title = "What is corporate benefits?",
        content = listOf(),
        isCollapsed = true,
        onSectionClicked = {},
        onLinkClicked = {}
      )
    }
}
