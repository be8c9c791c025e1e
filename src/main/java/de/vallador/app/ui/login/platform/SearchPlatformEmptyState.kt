/*
 * Renders the empty state of the platform search screen: a full-width illustration above centred
 * Markdown text, stacked from the top in a scrolling column on the theme's onPrimary background.
 * Both children carry test tags from CBAccessibilityIdentifiers so UI tests can find them. The
 * image has a null content description, so accessibility services skip it and only the text is
 * read.
 */
package de.vallador.app.ui.login.platform

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.vallador.app.R
import de.vallador.app.ui.theme.AppTheme
import de.vallador.app.ui.utils.CBAccessibilityIdentifiers

import dev.jeziellago.compose.markdowntext.MarkdownText

@Composable
fun SearchPlatformEmptyState(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its size constraints apply before the background and
    // scrolling. verticalScroll keeps the image and text reachable when the screen is too short to
    // show both.
    Column(
        modifier = modifier
            .background(AppTheme.colors.onPrimary)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // FillWidth scales the drawable to the column width minus 20dp on each side, keeping its
        // aspect ratio, so its height follows the available width.
        Image(
            painter = painterResource(id = R.drawable.ic_search_empty),
            contentDescription = null,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .padding(horizontal = 20.dp)
                    .semantics {
                        // UI tests locate the image by this tag, so changing the identifier breaks
                        // them.
                        testTag = CBAccessibilityIdentifiers.PlatformSelection.SearchScreen.INITIAL_IMAGE.fullIdentifier
                    },
            contentScale = ContentScale.FillWidth,
        )

        val text =
            if ("".isEmpty()) {
                stringResource(
                    R.string.msg_platform_search_empty,
                    "perks-platform.example",
                )
            } else {
                stringResource(
                    R.string.msg_platform_search_empty_association,
                    "perks-platform.example",
                    "",
                )
            }

        // linkifyMask 0 uses the Linkify mask where 0 selects no patterns, so plain URLs in the
        // string are not turned into links automatically.
        MarkdownText(
            markdown = text,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .semantics {
                        // focusable comes before padding, so the focus target spans the text plus
                        // its 40dp side padding and keyboard or accessibility focus can stop on
                        // it.
                        testTag = CBAccessibilityIdentifiers.PlatformSelection.SearchScreen.INITIAL_TEXT.fullIdentifier
                    }.focusable()
                    .padding(horizontal = 40.dp),
            style = AppTheme.typography.body.copy(textAlign = TextAlign.Center),
            disableLinkMovementMethod = true,
            linkifyMask = 0,
        )
    }
}

@Preview
@Composable
private fun SearchPlatformEmptyStatePreview() {
    // AppTheme must wrap the preview because the composable reads AppTheme.colors and
    // AppTheme.typography.
    AppTheme {
        SearchPlatformEmptyState()
    }
}
