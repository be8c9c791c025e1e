/*
 * Holds two composable lambdas for the FAQ screen. One is a preview that renders FaqContent with a
 * fresh FaqViewModel and a 400 by 800 WindowSizeClass, wrapped in a status-bar-padded Column. The
 * other is a list header item that shows the header string with bold markdown parsed, followed by
 * a 12 dp spacer.
 */
package de.vallador.app.ui.login.faq

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowSizeClass
import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers
import de.vallador.app.ui.utils.parseMarkdownBold

/**
 * Composable lambda singletons used by the FAQ content.
 */
object `ComposableSingletons$FaqContentKt` {
  /**
   * FAQ Content Preview
   */
  internal val `lambda$-1956221778`: @Composable () -> Unit =
    @Composable {
      Column(
        modifier = Modifier.statusBarsPadding(),
      ) {
        // The three trailing lambdas are passed by position after windowSizeClass, so their order
        // must match FaqContent's parameter order; all do nothing, and the first ignores its two
        // arguments.
        FaqContent(
          faqViewModel = FaqViewModel(),
          isExpanded = false,
          windowSizeClass = WindowSizeClass(400, 800),
          { _, _ -> },
          {},
          {}
        )
      }
    }

  /**
   * Header item of the FAQ list.
   */
  internal val `lambda$-1800089691`: @Composable LazyItemScope.() -> Unit =
    {
      Text(
        text = parseMarkdownBold(stringResource(R.string.faq_header_text)),
        style = AppTheme.typography.body.copy(color = AppTheme.colors.background_1),
        modifier = Modifier
          .padding(top = 16.dp)
          .semantics {
            // The test tag lets UI tests find the header through its accessibility identifier.
            testTag = CBAccessibilityIdentifiers.PlatformSelection.FaqScreen.HEADER.fullIdentifier
          }
      )

      Spacer(modifier = Modifier.height(12.dp))
    }
}
